package org.talend.studio;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.talend.studio.lineage.model.DataAsset;
import org.talend.studio.lineage.model.DataSet;
import org.talend.studio.lineage.model.DataStore;
import org.talend.studio.lineage.model.LineageGraph;
import org.talend.studio.lineage.model.LineageGraphs;
import org.talend.studio.lineage.model.TaskLineagePayload;

public interface IProducer {

  /**
   * QRI sub-type of the task node that AbstractProducer builds.
   */
  public static final String QRI_TMC_TASK_SUBTYPE = "task";

  public static final String SYS_PROP_ENABLE_DATA_ASSET_GRAPH = "enableDataAsset";

  /** The java system property name for switch append or overwrite in lineage call.
   * By default it's in "append" mode. */
  public static final String SYS_PROP_LINEAGE_MODE = "talend.lineage.mode";

  /**
   * The value of lineage mode: append.
   */
  public static final String LINEAGE_MODE_APPEND = "append";

  /**
   * The value of lineage mode: overwrite.
   */
  public static final String LINEAGE_MODE_OVERWRITE = "overwrite";

  /**
   * Each job will produce its lineage graph.
   */
  Map<String, LineageGraphs> newGraphsPerJob();

  /**
   * Each job will produce its lineage payload.
   */
  Map<String, TaskLineagePayload> newTmcPayloadPerJob();

  LineageGraphs newGraphs();

  LineageGraph newDataAssetGraph();

  LineageGraph newResourceGraph(LineageGraph dataAssetGraph);

  LineageGraph newTableGraph(LineageGraph resourceGraph);

  LineageGraph newFieldGraph(LineageGraph tableGraph);

  List<DataStore> newDataStores();

  List<DataAsset> newDataAssets(List<DataStore> stores);

  List<DataSet> newDataSets(List<DataAsset> assets);

  TaskLineagePayload newPayload();

  List<DataSet> newDataSets();

  List<LineageGraphs> newSplittedGraphs();

  static IProducer newRuntimeLogProducer(ComponentNodesLoader loader, File outputFile, String tmcTaskExectuionId,
      String tmcTaskId,
      String taskVersion) {
    return new Producer(loader, outputFile, tmcTaskExectuionId, tmcTaskId, taskVersion);
  }

  /**
   * True only when the property equals "true", ignoring case; unset or any other value gives
   * false.
   */
  static boolean enableDataAssetGraph() {
    return Boolean.getBoolean(SYS_PROP_ENABLE_DATA_ASSET_GRAPH);
  }

  /**
   * Same rule as enableDataAssetGraph, applied to the "devmode" property.
   */
  static boolean isDevMode() {
    return Boolean.getBoolean("devmode");
  }

  /**
   * Get the lineage mode.
   * "append" when the property is not set or has an unknown value, null when it is empty.
   */
  static String getLineageMode() {
    if (System.getProperty(SYS_PROP_LINEAGE_MODE) == null) {
      return LINEAGE_MODE_APPEND; //append mode by default
    }
    String mode = System.getProperty(SYS_PROP_LINEAGE_MODE);
    if (mode.isEmpty()) {
      return null; //null mode
    }
    if (!(mode.equals(LINEAGE_MODE_APPEND) || mode.equals(LINEAGE_MODE_OVERWRITE))) {
      return LINEAGE_MODE_APPEND;
    }
    return mode;
  }

  /**
   * Also true for an unset or unknown mode. It is false for "overwrite" and for an empty value.
   */
  static boolean isLineageModeAppend() {
    return LINEAGE_MODE_APPEND.equals(getLineageMode());
  }

  static void setLineageMode(String mode) {
    // This changes a JVM-wide property read by every producer. A null mode makes
    // System.setProperty throw; use resetLineageMode to clear it.
    System.setProperty(SYS_PROP_LINEAGE_MODE, mode);
  }

  static void resetLineageMode() {
    System.clearProperty(SYS_PROP_LINEAGE_MODE);
  }
}
