package pt.aldalor.nature_benefits.captures

/**
 * The back-office theme whose subcategories are the capture categories (ANFIBIOS, AVES, MAMIFEROS,
 * REPTEIS, PLANTAS) and whose infos are the species.
 */
const val CATEGORIES_THEME = "Categorias"
