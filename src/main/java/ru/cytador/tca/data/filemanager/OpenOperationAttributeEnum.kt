package ru.cytador.tca.data.filemanager

/**
 * The modes a file is opened with: read, write, append.
 */
enum class OpenOperationAttributeEnum(val attribute: String) {
    R("r"),
    W("w"),
    A("a")
}
