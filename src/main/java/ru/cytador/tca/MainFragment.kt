package ru.cytador.tca

/**
 * The map screen of the navigation graph.
 */
class MainFragment : MainFragmentBase()
