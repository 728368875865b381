package ru.cytador.tca.data.device

/** The battery state the services publish is the one the page receives. */
typealias BatteryData = ru.cytador.tca.openapi.BatteryData
