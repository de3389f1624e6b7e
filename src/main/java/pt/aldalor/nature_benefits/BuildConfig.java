package pt.aldalor.nature_benefits;

public final class BuildConfig {
    /**
     * Info categories of the back office: [0] the news, [1] the privacy policy.
     */
    public static final String[] THEMES_ARRAY_NOT_PARSED = {"Noticias", "Politica de Privacidade"};
}
