/*
 * Concrete ClasspathEntry plus the Gson adapter that maps it to a JSON object with the keys
 * archivePath and type. write emits both keys in that order. read starts from the optional
 * defaults, overwrites them with the keys it finds, then builds the entry. The entry's constructor
 * rejects a null path or type, and ClasspathEntry.create and ClasspathEntry.typeAdapter are the
 * ways in.
 */
package com.talnolio.jrebel.android.util.layout;

import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;
import com.zt.shaded.com.google.gson.stream.JsonReader;
import com.zt.shaded.com.google.gson.stream.JsonToken;
import com.zt.shaded.com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.file.Path;

@SuppressWarnings("ALL")
final class AutoValue_ClasspathEntry extends $AutoValue_ClasspathEntry {
  AutoValue_ClasspathEntry(
      final Path archivePath,
      final ClasspathEntry.Type type) {
    super(
    archivePath,
    type);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<ClasspathEntry> {

    private Path defaultArchivePath = null;
    private ClasspathEntry.Type defaultType = null;

    private final TypeAdapter<Path> archivePathAdapter;
    private final TypeAdapter<ClasspathEntry.Type> typeAdapter;

    /**
     * Under JsonLayoutFactory.newGson the Path adapter is the string one registered there. The
     * Type adapter is Gson's enum adapter, which writes the constant name such as "RELOADABLE".
     */
    public GsonTypeAdapter(Gson gson) {
      this.archivePathAdapter = gson.getAdapter(Path.class);
      this.typeAdapter = gson.getAdapter(ClasspathEntry.Type.class);
    }

    /**
     * Setters return this for chaining. A default fills in for a key that is absent or null, so
     * with setDefaultType(Type.NONRELOADABLE) the JSON {"archivePath":"a.jar"} reads as a
     * non-reloadable entry.
     */
    public GsonTypeAdapter setDefaultArchivePath(Path archivePath) {
      this.defaultArchivePath = archivePath;
      return this;
    }

    public GsonTypeAdapter setDefaultType(ClasspathEntry.Type type) {
      this.defaultType = type;
      return this;
    }

    @Override
    public void write(final JsonWriter jsonWriter, final ClasspathEntry object) throws IOException {
      // A null entry is written as JSON null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("archivePath");
      archivePathAdapter.write(jsonWriter, object.getArchivePath());
      jsonWriter.name("type");
      typeAdapter.write(jsonWriter, object.getType());
      jsonWriter.endObject();
    }

    @Override
    public ClasspathEntry read(final JsonReader jsonReader) throws IOException {
      // A JSON null gives a null entry rather than an exception.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Without setDefault calls both values start as null, so JSON lacking either key, or holding
      // null for it, makes the constructor throw; {"type":"RELOADABLE"} fails with "Null
      // archivePath".
      Path archivePath = defaultArchivePath;
      ClasspathEntry.Type type = defaultType;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Null values are skipped, leaving the default in place.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        // Key order does not matter, and a repeated key keeps its last value.
        switch (_name) {
          case "archivePath": {
            archivePath = archivePathAdapter.read(jsonReader);
            break;
          }
          case "type": {
            type = typeAdapter.read(jsonReader);
            break;
          }
          // Unknown keys are consumed whole so the reader stays positioned on the next name.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_ClasspathEntry(
          archivePath,
          type);
    }
  }
}
