/*
 * Pairs a data package id with its download status string.
 */
package ru.cytador.tca.openapi

data class StatusDownloadDataPackage(
    val id: String,
    val status: String,
)
