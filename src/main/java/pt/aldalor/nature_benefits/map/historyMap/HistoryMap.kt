package pt.aldalor.nature_benefits.map.historyMap

/* ************************************************************************************************
 * CONSTANTS DECLARATION ************************************************************************ */

/* DISABLED: Pode exisitir dentro da drawer mas n e interagivel (noticias, parcerias e definicoes).
 * TAGGED: Pode ser usada livremente (mapa e conta). */
const val DISABLED = "disabled"
/**
 * These markers are compared by their string values, so the two values must stay distinct.
 */
const val TAGGED = "tagged"
