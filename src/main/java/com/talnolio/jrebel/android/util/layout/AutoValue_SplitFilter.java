/*
 * Concrete SplitFilter plus the Gson adapter for its JSON form, an object with the keys filterType
 * and identifier. write emits the two keys in that order. read begins with the optional defaults,
 * replaces them with any non-null values found, and builds the filter, whose constructor refuses
 * null for either field.
 */
package com.talnolio.jrebel.android.util.layout;

import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;
import com.zt.shaded.com.google.gson.stream.JsonReader;
import com.zt.shaded.com.google.gson.stream.JsonToken;
import com.zt.shaded.com.google.gson.stream.JsonWriter;

import java.io.IOException;

@SuppressWarnings("ALL")
final class AutoValue_SplitFilter extends $AutoValue_SplitFilter {
  AutoValue_SplitFilter(
      final String filterType,
      final String identifier) {
    super(
    filterType,
    identifier);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<SplitFilter> {

    private String defaultFilterType = null;
    private String defaultIdentifier = null;

    private final TypeAdapter<String> filterTypeAdapter;
    private final TypeAdapter<String> identifierAdapter;

    /**
     * Both field adapters are the string adapter of the Gson instance given.
     */
    public GsonTypeAdapter(Gson gson) {
      this.filterTypeAdapter = gson.getAdapter(String.class);
      this.identifierAdapter = gson.getAdapter(String.class);
    }

    /**
     * Setters return this for chaining; with setDefaultFilterType("ABI"), the JSON
     * {"identifier":"x86"} reads as an ABI filter for x86.
     */
    public GsonTypeAdapter setDefaultFilterType(String filterType) {
      this.defaultFilterType = filterType;
      return this;
    }

    public GsonTypeAdapter setDefaultIdentifier(String identifier) {
      this.defaultIdentifier = identifier;
      return this;
    }

    @Override
    public void write(final JsonWriter jsonWriter, final SplitFilter object) throws IOException {
      // A null filter becomes JSON null, and read maps that back to null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("filterType");
      filterTypeAdapter.write(jsonWriter, object.getFilterType());
      jsonWriter.name("identifier");
      identifierAdapter.write(jsonWriter, object.getIdentifier());
      jsonWriter.endObject();
    }

    @Override
    public SplitFilter read(final JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // With no defaults set, a missing key stays null and the constructor throws;
      // {"filterType":"ABI"} fails with "Null identifier".
      String filterType = defaultFilterType;
      String identifier = defaultIdentifier;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Null values are skipped, so they act like absent keys.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        // Keys are matched exactly and in any order; the last of repeated keys wins.
        switch (_name) {
          case "filterType": {
            filterType = filterTypeAdapter.read(jsonReader);
            break;
          }
          case "identifier": {
            identifier = identifierAdapter.read(jsonReader);
            break;
          }
          // An unknown key has its whole value skipped, keeping the reader on the next name.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_SplitFilter(
          filterType,
          identifier);
    }
  }
}
