package ru.cytador.tca.openapi

/**
 * All three fields are required, though payload may still be an empty list.
 */
data class CommandDownloadFilesFetch(

    val action: String,

    val type: String,

    val payload: List<DownloadFetchItem>
)
