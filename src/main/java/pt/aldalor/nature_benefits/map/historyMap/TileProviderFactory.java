/*
 * Describes the map's overlay layers and builds Google Maps tile providers that fetch them from a
 * WMS server. Each LAYERS constant pairs an English name, a Portuguese name and a hex thumb
 * colour, and LAYERS_SECTIONS holds section titles; both pick their language from the "Language"
 * preference. getURLByLayers appends a LAYERS parameter to a GetMap URL template. getTileProvider
 * turns such a template into a provider that writes each tile's bounding box into it when the map
 * asks for that tile.
 */
package pt.aldalor.nature_benefits.map.historyMap;

import android.util.Log;

import com.google.android.gms.maps.model.TileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import pt.aldalor.nature_benefits.App;

public class TileProviderFactory {
    // Map layers: English name, Portuguese name and thumb color
    public enum LAYERS {
      NATIONAL_NETWORK ("National Network of Protected Areas", "Rede Nacional de Áreas Protegidas (RNAP)", "#b56f77"),
      SAC ("Special Areas of Conservation (SAC)","Sítios de Importância Comunitária (SIC)", "#4fa0e7"),
      SPA ("Special Protection Areas (SPA)","Zonas de Protecção Especial (ZPE)", "#59d320"),
      RAMSAR_SITES ("Ramsar sites","Sítios de Ramsar","#be2817"),
      IBA ("Important Bird Areas (IBA)","Áreas Importantes para Aves (IBA)","#f46629"),
      ALL_CLASSIFIED_AREAS("All classified areas", "Todas as áreas classificadas","#c7f9b2"),
      THREATENED_BIRDS ("Threatened bird species", "Aves ameaçadas", "#a74f96"),
      THREATENED_AMPHIBIANS("Threatened Amphibians species", "Anfíbios ameaçados", "#e7159a"),
      THREATENED_REPTILES("Threatened reptiles", "Répteis ameaçados", "#558257"),
      THREATENED_MAMMALS("Threatened mammals", "Mamíferos terrestres ameaçados","#5c9c7c"),
      ENDEMIC_REPTILE("Endemic reptile and amphibian species", "Anfíbios e répteis endémicos", "#c32749"),
      CRITICAL_BIRDS_PREY("Critical and very critical areas for birds of prey", "Áreas Críticas e Muito Críticas para aves de rapina", "#58259e"),
      CRITICAL_BIRDS_AQUATIC("Critical and very critical areas for aquatic birds", "Áreas Críticas e Muito Críticas para aves aquáticas", "#0625c1"),
      CRITICAL_BIRDS_OTHER("Critical and very critical areas for other bird species", "Áreas Críticas e Muito Críticas para outras espécies de aves", "#68c4a0"),
      CRITICAL_BIRDS_STEPPARIAN("Very critical areas for stepparian birds", "Áreas Muito Críticas para Aves Estepárias", "#4990f4"),
      CRITICAL_MIGRATORY("Critical areas for soaring migratory birds", "Áreas críticas para aves planadoras em migração", "#ba2b70"),
      BAT_SHELTERS("Bat shelters", "Abrigos de morcegos", "#ffaa00"),
      LARGE_LANDSCAPE("Large landscape level cork oak woodlands", "Áreas extensas de montado de sobro à escala da paisagem", "#d7191c"),
      PRIORITY_NATURA("Priority habitats located in the Natura 2000 Network", "Habitats prioritários dentro da Rede Natura","#55ff00"),
      PRIORITY_NATURA_2("Priority habitats located in the Natura 2000 Network (linear structure)", "Habitats prioritários dentro da Rede Natura 2000 (linhas)","#7af500"),
      PRIORITY_10("Priority habitats 10 x 10 km grid", "Habitats prioritários em quadrícula de 10 x 10 km","#ff0000"),
      CORK_OAK("Cork oak and holm oak savannas located in areas with an aquifer recharge rate of over 175 mm/year",
        "Montado de sobro e azinho em áreas com taxa de recarga de aquífero >= 175 mm/ano","#f7fcf5"),
      AQUIFERS("Aquifers", "Aquíferos", "#7ac77b"),
      CORK_OAK_WOODLANDS("Cork oak woodlands with high soil loss rate due to water erosion",
        "Montado de sobro em área com taxa de erosão elevada", "#aaff00"),
      CORK_OAK_HOLM("Holm oak woodlands with high soil loss rate due to water erosion",
        "Montado de azinho em área com taxa de erosão elevada", "#d263ea"),
      CARBON_WOODLANDS("Carbon stored in cork oak woodlands", "Carbono armazenado em montado de sobro", "#edf8fb"),
      CARBON_HOLM("Carbon stored in holm oak woodlands", "Carbono armazenado em montado de azinho", "#7b3294"),
      CORK_OAK_STORED_WOODLANDS("Carbon stored in other oaks woodlands", "Carbono armazenado em outras espécies de carvalhos", "#e66101"),
      CORK_OAK_STORED_WOODLANDS_2("Carbon stored in sweet chestnut woodlands", "Carbono armazenado em castanheiro", "#f7fbff"),
      TOTAL_CARBON("Total amount of carbon stored", "Total de carbono armazenado", "#b0d2e8");

      /**
       * value, the English name, is what getValue returns and what LayerItem stores as its url;
       * portugueseValue is read only through getLocalizedValue.
       */
      private String value;
      private String portugueseValue;
      /**
       * Hex colour string that LayerItem parses with Color.parseColor, so each entry must stay in
       * a form that method accepts.
       */
      private String colorThumb;


      LAYERS(String englishName, String ptName, String color) {
        value = englishName;
        portugueseValue = ptName;
        colorThumb = color;
      }

      public String getValue() {
        return value;
      }

      public String getLocalizedValue() {
        // The preference is read on every call and defaults to "en"; only the exact value "en"
        // gives English, so any other stored value, including one that differs only in case, gives
        // the Portuguese name.
        String lang = App.Companion.getInstance().preferences.getString("Language", "en");
        if (lang.equals("en")) return value;
        return portugueseValue;
      }

      public String getColorThumb() { return colorThumb; }
    }


    // Sections
    public enum LAYERS_SECTIONS {
      CLASSIFIED_AREA ("Classified areas", "Áreas classificadas"),
      THREATENED ("Areas where threatened species occur", "Áreas em que ocorrem espécies ameaçadas"),
      IBERIC("Areas where endemic species of the Iberian Peninsula occur", "Áreas com espécies nativas da Peninsula Ibérica"),
      SEASON_SPECIES ("Areas where seasonal concentrations of species occur", "Áreas com espécies migratórias"),
      LARGE_SCALE("Large landscape level forests", "Áreas de floresta extensa"),
      THREATENED_AREAS("Areas where rare of threatened habitats occur", "Áreas de habitats raros ou ameaçados"),
      PROTECTION_AREAS("Important areas for watershed protection", "Áreas importantes para a protecção de bacias hidrográficas"),
      EROSION("Areas that critical for erosion control",  "Áreas críticas para o controlo da erosão"),
      CARBON("Important areas for carbon storage", "Áreas importantes para o armazenamento de carbono");

      private String value;
      private String portugueseValue;

      LAYERS_SECTIONS(String val, String portuguese) {
        value = val;
        portugueseValue = portuguese;
      }

      /**
       * Same language rule as LAYERS.getLocalizedValue: only "en" selects English.
       */
      public String getValue() {
        String lang = App.Companion.getInstance().preferences.getString("Language", "en");
        if (lang.equals("en")) return value;
        return portugueseValue;
      }
    }



  /**
   * Template with exactly four %f placeholders, all in BBOX; because getTileProvider runs the
   * whole string through String.format, any other literal % here must be written as %%.
   */
  private static final String GEOSERVER_FORMAT = "http://www.maps-server.example/cgi-bin/qgis_mapserv.fcgi?" +
          "map=/home/mapuser/www/wwf_webgis/lizmap/install/habeas/habeas_2_0.qgs&SERVICE=WMS" +
          "&VERSION=1.3.0&REQUEST=GetMap&BBOX=%f,%f,%f,%f&WIDTH=795&HEIGHT=795" +
          "&CRS=EPSG:3857&FORMAT=image/png&EXCEPTIONS=application/vnd.ogc.se_inimage&STYLES=default&DPI=96" +
          "&TRANSPARENT=TRUE";


  /**
   * The layer name is appended unencoded, so a name such as "Ramsar sites" keeps its space here;
   * getTileProvider encodes it later.
   */
  static String getURLByLayers(String layer) {
    return GEOSERVER_FORMAT + "&LAYERS=" + layer;
  }

  /**
   * Get a WMS TileProvider that fills each tile's bounding box into the given URL format.
   */
  static TileProvider getTileProvider(final String url) {
    // Tiles are declared 256 by 256 pixels; getTileUrl is synchronized on this provider instance,
    // so its URLs are built one at a time.
    return new WMSTileProvider(256, 256) {
      @Override
      public synchronized URL getTileUrl(int x, int y, int zoom) {
        try {
          // The array's layout comes from WMSTileProvider.getBoundingBox; its entries go into BBOX
          // in the order 0, 2, 1, 3.
          double[] bbox = getBoundingBox(x, y, zoom);
          // Spaces become "%%20" rather than "%20" because the string is used as a format pattern
          // next, and format turns "%%" back into "%": "Ramsar sites" ends up as "Ramsar%20sites",
          // whereas a bare "%20s" would be read as a format specifier.
          String newUrl = url.replace(" ", "%%20");
          // Locale.US keeps the decimal point a dot; under a Portuguese default locale, %f would
          // write commas into the BBOX numbers.
          String tileUrl = String.format(Locale.US, newUrl, bbox[0],
                  bbox[2], bbox[1], bbox[3]);

          Log.e("TILE","Tile " + tileUrl);
          try {
            return new URL(tileUrl);
          } catch (MalformedURLException e) {
            // AssertionError is an Error, not an Exception, so the outer catch does not stop it
            // and it leaves getTileUrl.
            throw new AssertionError(e);
          }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
      }
    };
  }

}
