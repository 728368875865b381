package ru.cytador.tca.openapi

/**
 * It has the same action/type/payload shape as the fetch command, but carries status items.
 */
data class CommandDownloadFilesStatus(

    val action: String,

    val type: String,

    val payload: List<CommandDownloadFilesStatusItem>
)
