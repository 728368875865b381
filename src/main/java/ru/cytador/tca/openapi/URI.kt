package ru.cytador.tca.openapi
