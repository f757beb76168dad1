/*
 * Concrete Timing value plus the Gson adapter that turns a Timing into a JSON object with the keys
 * project, name, type, start, finish and report, and back. The constructor only passes its values
 * up to $AutoValue_Timing. The adapter resolves one field adapter per property from the Gson it is
 * given. It also keeps optional per-field defaults that read falls back to when a key is missing
 * or null. Timing.typeAdapter is how callers obtain it.
 */
package com.talnolio.jrebel.android.util.json;

import com.zt.shaded.com.google.gson.Gson;
import com.zt.shaded.com.google.gson.TypeAdapter;
import com.zt.shaded.com.google.gson.stream.JsonReader;
import com.zt.shaded.com.google.gson.stream.JsonToken;
import com.zt.shaded.com.google.gson.stream.JsonWriter;

import java.io.IOException;

@SuppressWarnings("ALL")
final class AutoValue_Timing extends $AutoValue_Timing {
  AutoValue_Timing(
      final String project,
      final String name,
      final String type,
      final long start,
      final long finish,
      final boolean report) {
    super(
    project,
    name,
    type,
    start,
    finish,
    report);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<Timing> {

    /**
     * These are the starting values for read. They stay null, 0 or false unless a setDefault
     * method changes them, and they apply to every later read on this adapter instance.
     */
    private String defaultProject = null;
    private String defaultName = null;
    private String defaultType = null;
    private long defaultStart = 0L;
    private long defaultFinish = 0L;
    private boolean defaultReport = false;

    /**
     * Resolved once in the constructor, so string, number and boolean handling follows whatever
     * the given Gson has registered for those types.
     */
    private final TypeAdapter<String> projectAdapter;
    private final TypeAdapter<String> nameAdapter;
    private final TypeAdapter<String> typeAdapter;
    private final TypeAdapter<Long> startAdapter;
    private final TypeAdapter<Long> finishAdapter;
    private final TypeAdapter<Boolean> reportAdapter;

    /**
     * start and finish share Gson's boxed Long adapter, and report uses its Boolean adapter.
     */
    public GsonTypeAdapter(Gson gson) {
      this.projectAdapter = gson.getAdapter(String.class);
      this.nameAdapter = gson.getAdapter(String.class);
      this.typeAdapter = gson.getAdapter(String.class);
      this.startAdapter = gson.getAdapter(Long.class);
      this.finishAdapter = gson.getAdapter(Long.class);
      this.reportAdapter = gson.getAdapter(Boolean.class);
    }

    /**
     * Each setter returns this so defaults can be chained, for example
     * setDefaultStart(0L).setDefaultReport(true).
     */
    public GsonTypeAdapter setDefaultProject(String project) {
      this.defaultProject = project;
      return this;
    }

    public GsonTypeAdapter setDefaultName(String name) {
      this.defaultName = name;
      return this;
    }

    public GsonTypeAdapter setDefaultType(String type) {
      this.defaultType = type;
      return this;
    }

    public GsonTypeAdapter setDefaultStart(long start) {
      this.defaultStart = start;
      return this;
    }

    public GsonTypeAdapter setDefaultFinish(long finish) {
      this.defaultFinish = finish;
      return this;
    }

    public GsonTypeAdapter setDefaultReport(boolean report) {
      this.defaultReport = report;
      return this;
    }

    @Override
    public void write(final JsonWriter jsonWriter, final Timing object) throws IOException {
      // A null Timing becomes JSON null, which read turns back into null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      // Keys are always written in this fixed order. With a writer that does not serialize nulls,
      // Gson drops the key of a null project or name, and read then keeps the default for it.
      jsonWriter.beginObject();
      jsonWriter.name("project");
      projectAdapter.write(jsonWriter, object.project());
      jsonWriter.name("name");
      nameAdapter.write(jsonWriter, object.name());
      jsonWriter.name("type");
      typeAdapter.write(jsonWriter, object.type());
      jsonWriter.name("start");
      // The long is boxed for the Long adapter, so 1500L is written as the plain number 1500.
      startAdapter.write(jsonWriter, object.start());
      jsonWriter.name("finish");
      finishAdapter.write(jsonWriter, object.finish());
      jsonWriter.name("report");
      reportAdapter.write(jsonWriter, object.report());
      jsonWriter.endObject();
    }

    @Override
    public Timing read(final JsonReader jsonReader) throws IOException {
      // A JSON null in place of the object yields null, not a Timing filled with defaults.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Locals begin at the defaults, so any key absent from the JSON leaves its default in the
      // result.
      String project = defaultProject;
      String name = defaultName;
      String type = defaultType;
      long start = defaultStart;
      long finish = defaultFinish;
      boolean report = defaultReport;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // An explicit null is consumed and ignored, so {"project": null} keeps defaultProject. For
        // start, finish and report this also means the Long and Boolean adapters never hand a null
        // to the unboxing below.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.nextNull();
          continue;
        }
        // Keys may come in any order; if a key repeats, the last value wins.
        switch (_name) {
          case "project": {
            project = projectAdapter.read(jsonReader);
            break;
          }
          case "name": {
            name = nameAdapter.read(jsonReader);
            break;
          }
          case "type": {
            type = typeAdapter.read(jsonReader);
            break;
          }
          case "start": {
            start = startAdapter.read(jsonReader);
            break;
          }
          case "finish": {
            finish = finishAdapter.read(jsonReader);
            break;
          }
          case "report": {
            report = reportAdapter.read(jsonReader);
            break;
          }
          // An unknown key has its whole value skipped, nested objects and arrays included, so
          // extra fields do not fail the read.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      // Consumes the closing brace before the value is built; trailing junk inside the object
      // would already have failed hasNext or nextName.
      jsonReader.endObject();
      // With no setters called, {"type":"task","start":5} reaches this call with project and name
      // null, type "task", start 5, finish 0 and report false.
      return new AutoValue_Timing(
          project,
          name,
          type,
          start,
          finish,
          report);
    }
  }
}
