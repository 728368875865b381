/*
 * Groups the Android, network, device, app and file-system data into one object.
 */
package ru.cytador.tca.openapi

data class AppInformation(
    val androidData: AndroidData,
    val networkData: NetworkDataDevice,
    val deviceInformation: DeviceInformation,
    val appData: AppData,
    val fileSystemData: FileSystemData
)
