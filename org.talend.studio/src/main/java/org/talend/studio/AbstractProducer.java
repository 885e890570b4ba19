/*
 * Builds lineage output for one task run from graphs that subclasses supply. newGraphs drives the
 * sequence: it checks existOutputDataset, may build a data asset graph, then builds a resource
 * graph and lets generateGraph approve it, and derives a table graph and then a field graph, each
 * from the one before. newPayload and newDataSets flatten those graphs into a payload or into data
 * set descriptions. newDataStores, newDataAssets and newDataSets(List) each rebuild the resource
 * graph, and each later step requires ids to be set on the previous step's results. The task id,
 * version and execution id given at construction are shared by all of them.
 */
package org.talend.studio;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.studio.lineage.model.DataAsset;
import org.talend.studio.lineage.model.DataAssetInfo;
import org.talend.studio.lineage.model.DataField;
import org.talend.studio.lineage.model.DataSet;
import org.talend.studio.lineage.model.DataStore;
import org.talend.studio.lineage.model.DataStoreInfo;
import org.talend.studio.lineage.model.FieldDataType;
import org.talend.studio.lineage.model.LineageEdge;
import org.talend.studio.lineage.model.LineageGraph;
import org.talend.studio.lineage.model.LineageGraphType;
import org.talend.studio.lineage.model.LineageGraphs;
import org.talend.studio.lineage.model.LineageMetadata;
import org.talend.studio.lineage.model.LineageNode;
import org.talend.studio.lineage.model.LineageNodeMetadata;
import org.talend.studio.lineage.model.LineageNodeType;
import org.talend.studio.lineage.model.Schema;
import org.talend.studio.lineage.model.TableColumn;
import org.talend.studio.lineage.model.TaskLineagePayload;
import org.talend.studio.lineage.model.TaskLineagePayloadDataFieldInfo;
import org.talend.studio.lineage.model.TaskLineagePayloadDataSetInfo;
import org.talend.studio.lineage.model.TaskLineagePayloadGraph;
import org.talend.studio.lineage.model.TaskLineagePayloadGraphEdge;
import org.talend.studio.lineage.model.TaskLineagePayloadGraphNode;
import org.talend.studio.lineage.model.TaskLineagePayloadGraphNodeMetaData;
import org.talend.studio.lineage.model.TaskLineagePayloadMetadata;
import org.talend.studio.lineage.utils.ScriptHelper;
import org.talend.studio.qri.QRIBuilder;
import org.talend.studio.qri.QRIResourceType;

/**
 * The four graph builders declared by IProducer are left to subclasses, which also implement the
 * four abstract hooks at the end of this class.
 */
public abstract class AbstractProducer implements IProducer {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractProducer.class);

  /**
   * A single X prints the offset as hours only, or as hours and minutes when the minutes are
   * nonzero, and prints Z for a zero offset. So a two-hour offset ends in +02 and UTC ends in Z.
   */
  private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");

  protected String tmcTaskId;
  protected String taskVersion;
  /**
   * The execution id is copied into the payload metadata by newPayload.
   */
  protected String tmcTaskExectuionId;
  /**
   * The QRI of the task itself, with TMC resource type and task subtype.
   */
  protected QRIBuilder tmcNodeQri;

  public AbstractProducer(String tmcTaskExectuionId, String tmcTaskId, String taskVersion, String tmcQriContainerSuffix) {
    this.tmcTaskId = tmcTaskId;
    this.taskVersion = taskVersion;
    this.tmcTaskExectuionId = tmcTaskExectuionId;
    // The container is the task id, with "-suffix" appended only when the suffix is non-blank. For
    // example, id abc with suffix eu gives abc-eu, while a null or whitespace suffix leaves abc.
    String container = this.tmcTaskId;
    if (!StringUtils.isBlank(tmcQriContainerSuffix)) {
      container = container + "-" + tmcQriContainerSuffix;
    }
    tmcNodeQri = new QRIBuilder().withResourceType(QRIResourceType.TMC).withResourceSubType(QRI_TMC_TASK_SUBTYPE)
        .withResourceContainer(container);
    // Re-creates the builder from its clear-string rendering, so the field holds the form parsed
    // back from that text.
    tmcNodeQri = new QRIBuilder(tmcNodeQri.toClearString());
  }

  public AbstractProducer(String tmcTaskExectuionId, String tmcTaskId, String taskVersion) {
    // A null suffix makes the QRI container equal to the task id.
    this(tmcTaskExectuionId, tmcTaskId, taskVersion, null);
  }

  /**
   * Returns an empty list when newGraphs yields null, otherwise a list holding that single result.
   */
  protected List<LineageGraphs> getNewGraphs() {
    List<LineageGraphs> ret = new ArrayList<>();
    LineageGraphs graphs = newGraphs();
    if (graphs == null) {
      return ret;
    }
    ret.add(graphs);
    return ret;
  }

  @Override
  public List<DataSet> newDataSets() {
    List<DataSet> ret = new ArrayList<>();
    List<LineageGraphs> graphList = getNewGraphs();
    if (graphList.isEmpty()) {
      return ret;
    }
    for (LineageGraphs graphs : graphList) {
      for (LineageGraph graph : graphs.getGraphs()) {
        if (graph.getGraphType() != LineageGraphType.TABLE) {
          continue;
        }
        for (LineageNode n : graph.getNodes().values()) {
          // TMC-typed nodes, the kind tmcNodeQri describes, stand for the task and not for data,
          // so they never become data sets.
          if (n.getQri().getResourceType() == QRIResourceType.TMC) {
            continue;
          }
          Schema schema = new Schema();
          List<DataField> fields = new ArrayList<>();
          for (TableColumn col : n.getColumns()) {
            DataField df = DataField.newDataField(col);
            // newDataField may return null for a column it cannot map, and such columns are
            // dropped.
            if (df != null) {
              fields.add(df);
            }
          }
          // A node with no mappable column yields no data set here. newDataSets(List) instead
          // keeps such a node without a schema.
          if (fields.isEmpty()) {
            LOGGER.info("fields are empty for data set node: {}", n);
            continue;
          }
          schema.setDataFields(fields.toArray(new DataField[0]));
          DataSet ds = new DataSet();
          // The display name and the technical name are both the node label.
          ds.setTechnicalName(n.getLabel());
          ds.setName(ds.getTechnicalName());
          // The clear string goes to qri and the toString form goes to secureQri, and the same
          // pairing is used in newDataSets(List).
          ds.setQri(n.getQri().toClearString());
          ds.setSecureQri(n.getQri().toString());
          ds.setType(n.getQri().getSubType());
          ds.setSchema(schema);
          ret.add(ds);
        }
        // Ends the loop after the first TABLE graph, so within each LineageGraphs only that graph
        // contributes. Non-TABLE graphs before it are skipped by the continue above.
        break;
      }
    }
    return ret;
  }

  @Override
  public TaskLineagePayload newPayload() {
    try {
      LineageGraphs graphs = newGraphs();
      if (graphs == null) {
        return null;
      }
      List<TaskLineagePayloadDataSetInfo> datasets = null;
      List<TaskLineagePayloadGraph> tpgs = new ArrayList<>();
      for (LineageGraph graph : graphs.getGraphs()) {
        TaskLineagePayloadGraph tpg = new TaskLineagePayloadGraph();
        tpg.setType(graph.getType());
        tpg.setId(graph.getId());
        tpg.setNodes(convert(graph.getNodes()));
        tpg.setEdges(convert(graph.getEdges()));
        tpgs.add(tpg);
        // Data set info comes from the RESOURCE graph. If several are present the last one wins,
        // and if none is present the info stays null.
        if (graph.getGraphType() == LineageGraphType.RESOURCE) {
          datasets = newPayloadDataInfos(graph);
        }
      }
      TaskLineagePayloadMetadata tpm = new TaskLineagePayloadMetadata();
      tpm.setTaskId(tmcTaskId);
      tpm.setTaskVersion(taskVersion);
      tpm.setTaskExecutionId(tmcTaskExectuionId);
      TaskLineagePayload payload = new TaskLineagePayload();
      payload.setGraph(tpgs);
      payload.setDataSetInfo(datasets);
      payload.setMetadata(tpm);

      // Runs inside the try block, so a failing hook makes the whole call return null.
      afterPayloadCreated(payload);

      return payload;
    } catch (Exception e) {
      LOGGER.error("newPayload error", e);
    }
    return null;
  }

  /**
   * Copies four metadata fields, so node metadata must be present. The schema name converter is
   * copied only when a component node is attached.
   */
  protected TaskLineagePayloadGraphNode convert(LineageNode node) {
    TaskLineagePayloadGraphNodeMetaData tpgnmd = new TaskLineagePayloadGraphNodeMetaData();
    tpgnmd.setContainerKey(node.getMetadata().getContainerKey());
    tpgnmd.setType(node.getMetadata().getType());
    tpgnmd.setId(node.getMetadata().getId());
    tpgnmd.setMode(node.getMetadata().getMode());
    TaskLineagePayloadGraphNode ret = new TaskLineagePayloadGraphNode();
    ret.setId(node.getId());
    ret.setLabel(node.getLabel());
    ret.setMetadata(tpgnmd);
    if (node.getComponentNode() != null) {
      ret.setSchemaNameconvertor(node.getComponentNode().getSchemaNameConvertor());
    }
    return ret;
  }

  /**
   * A null map gives null. Keys are kept, but the HashMap does not keep the source iteration
   * order.
   */
  protected Map<String, TaskLineagePayloadGraphNode> convert(Map<String, LineageNode> nodes) {
    if (nodes == null) {
      return null;
    }
    Map<String, TaskLineagePayloadGraphNode> ret = new HashMap<>();
    Set<Entry<String, LineageNode>> entries = nodes.entrySet();
    for (Entry<String, LineageNode> entry : entries) {
      ret.put(entry.getKey(), convert(entry.getValue()));
    }
    return ret;
  }

  protected TaskLineagePayloadGraphEdge convert(LineageEdge edge) {
    TaskLineagePayloadGraphEdge ret = new TaskLineagePayloadGraphEdge();
    ret.setId(edge.getId());
    ret.setSource(edge.getSource());
    ret.setTarget(edge.getTarget());
    ret.setRelation(edge.getRelation());
    return ret;
  }

  /**
   * A null array gives null; otherwise edges are converted in their original order.
   */
  protected List<TaskLineagePayloadGraphEdge> convert(LineageEdge[] edges) {
    if (edges == null) {
      return null;
    }
    List<TaskLineagePayloadGraphEdge> ret = new ArrayList<>();
    for (LineageEdge edge : edges) {
      ret.add(convert(edge));
    }
    return ret;
  }

  protected List<TaskLineagePayloadDataSetInfo> newPayloadDataInfos(LineageGraph graph) {
    if (graph == null) {
      return null;
    }
    List<TaskLineagePayloadDataSetInfo> ret = new ArrayList<>();
    for (LineageNode n : graph.getNodes().values()) {
      if (n.getQri().getResourceType() == QRIResourceType.TMC) {
        continue;
      }
      // For DB nodes this reads the component node's connector type. Oracle datasets compare
      // column names without regard to case.
      final boolean isOracleDataset = n.getQri().getResourceType() == QRIResourceType.DB
          && ScriptHelper.isOracleDB(n.getComponentNode().getConnectorType());
      List<TaskLineagePayloadDataFieldInfo> fieldInfos = new ArrayList<>();

      // LinkedHashMap keeps columns in first-seen order while removing duplicates.
      Map<String, TableColumn> uniqueCols = new LinkedHashMap<>();
      for (TableColumn col : n.getColumns()) {
        // Columns without a name cannot form a key and are left out.
        if (col.getName() == null) {
          continue;
        }
        String key = isOracleDataset ? col.getName().toUpperCase() : col.getName();
        TableColumn existing = uniqueCols.get(key);
        if (existing == null) {
          uniqueCols.put(key, col);
        } else {
          // When an Oracle dataset has columns "id" then "ID", both map to key ID. The stored "id"
          // differs from the key while "ID" matches it, so "ID" replaces it and keeps the first
          // position. Without Oracle, only exact repeats occur, and the first one is kept.
          if (isOracleDataset && !StringUtils.equals(existing.getName(), key)
              && StringUtils.equals(col.getName(), key)) {
            //uppercase is preferred
            uniqueCols.put(key, col);
          }
        }

      }
      for (TableColumn col : uniqueCols.values()) {
        TaskLineagePayloadDataFieldInfo fieldInfo = new TaskLineagePayloadDataFieldInfo();
        fieldInfo.setName(col.getName());
        fieldInfo.setSchemaNameconvertor(n.getComponentNode().getSchemaNameConvertor());
        FieldDataType.DataTypeWithProps dp = FieldDataType.convert(col);
        fieldInfo.setType(dp.dataType.name());
        // Only the precision and scale props are used, and other keys are ignored. Their values
        // are cast to int, so they must be Integer objects.
        if (dp.props != null && !dp.props.isEmpty()) {
          dp.props.forEach((k, v) -> {
            if (k.equals("precision")) {
              fieldInfo.setPrecision((int) v);
            } else if (k.equals("scale")) {
              fieldInfo.setScale((int) v);
            }
          });
        }
        fieldInfos.add(fieldInfo);
      }
      TaskLineagePayloadDataSetInfo tds = new TaskLineagePayloadDataSetInfo();
      tds.setSecureQri(n.getQri().toString());
      String name = n.getLabel();
      String techName = name;
      // DB nodes take both names from the data table, and for Oracle the technical name leaves out
      // the database part. Other node types use the label for both.
      if (n.getQri().getResourceType() == QRIResourceType.DB) {
        if (isOracleDataset) {
          techName = n.getDataTable().getTechnicalNameWithoutDatabase();
        } else {
          techName = n.getDataTable().getTechnicalName();
        }
        name = n.getDataTable().getName();
      }
      tds.setName(name);
      tds.setTechnicalName(techName);
      tds.setDataFieldInfo(fieldInfos);
      tds.setSchemaNameconvertor(n.getComponentNode().getSchemaNameConvertor());
      ret.add(tds);
    }
    return ret;
  }

  @Override
  public Map<String, LineageGraphs> newGraphsPerJob() {
    throw new RuntimeException("not implemented");
  }

  @Override
  public Map<String, TaskLineagePayload> newTmcPayloadPerJob() {
    throw new RuntimeException("not implemented");
  }

  @Override
  public List<LineageGraphs> newSplittedGraphs() {
    throw new RuntimeException("not implemented");
  }

  @Override
  public LineageGraphs newGraphs() {
    LOGGER.debug("newGraphs starting");
    // Without an output dataset, nothing is built at all.
    if (!existOutputDataset()) {
      LOGGER.warn("The Job artifact do not generate any dataset and lineage.");
      return null;
    }

    List<LineageGraph> graphList = new ArrayList<>();
    LineageGraph dataAssetGraph = null;
    // The data asset graph is built only when the enableDataAsset system property is true.
    if (IProducer.enableDataAssetGraph()) {
      LOGGER.info("enabled data asset graph generation");
      dataAssetGraph = newDataAssetGraph();
      if (dataAssetGraph != null) {
        graphList.add(dataAssetGraph);
      }
    }

    // The resource graph receives the data asset graph, which is null when that graph is disabled
    // or not built.
    LineageGraph resourceGraph = newResourceGraph(dataAssetGraph);
    addGraph(graphList, resourceGraph);
    // A false result discards every graph built so far, even though the resource graph has already
    // been added to the list.
    if (!generateGraph(resourceGraph)) {
      LOGGER.warn("Tmc node not found!");
      return null;
    }

    // Each graph is built from the previous one, which also fixes the array order: data asset,
    // resource, table, field.
    LineageGraph tableGraph = newTableGraph(resourceGraph);
    addGraph(graphList, tableGraph);

    LineageGraph fieldGraph = newFieldGraph(tableGraph);
    addGraph(graphList, fieldGraph);

    if (!graphList.isEmpty()) {
      LineageGraphs graphs = new LineageGraphs();
      graphs.setGraphs(graphList.toArray(new LineageGraph[0]));
      LOGGER.debug("newGraphs end");
      // The hook sees the finished array before the caller does.
      afterGraphCreated(graphs);
      return graphs;
    }
    return null;
  }

  protected void addGraph(List<LineageGraph> graphList, LineageGraph graph) {
    if (graph != null) {
      graphList.add(graph);
    }
  }

  @Override
  public List<DataStore> newDataStores() {
    // A null argument means no data asset graph is involved. Nodes are grouped by QRI subtype, so
    // two sqlserver tables and one postgresql table give two stores, typed mssql and postgres.
    LineageGraph resourceGraph = newResourceGraph(null);
    if (resourceGraph == null) {
      return null;
    }
    List<DataStore> stores = new ArrayList<>();
    Set<String> subTypes = new HashSet<>();
    for (LineageNode n : resourceGraph.getNodes().values()) {
      if (n.getQri().getResourceType() == QRIResourceType.TMC || subTypes.contains(n.getQri().getSubType())) {
        continue;
      }
      subTypes.add(n.getQri().getSubType());
      DataStore ds = new DataStore();
      ds.setType(getDataStoreType(n.getQri()));
      // Technical name, name and URI are all the secure QRI with its container, taken from the
      // first node of that subtype.
      ds.setTechnicalName(QRIBuilder.getSecureQriWithContainer(n.getQri().toString()));
      ds.setName(ds.getTechnicalName());
      ds.setUri(ds.getName());
      stores.add(ds);
    }
    return stores;
  }

  /**
   * Maps two DB subtypes to different store type names, and every other subtype is returned
   * unchanged.
   */
  protected String getDataStoreType(QRIBuilder builder) {
    if (builder.getResourceType() == QRIResourceType.DB) {
      if (StringUtils.equals("sqlserver", builder.getSubType())) {
        return "mssql";
      } else if (StringUtils.equals("postgresql", builder.getSubType())) {
        return "postgres";
      }
    }
    return builder.getSubType();
  }

  @Override
  public List<DataAsset> newDataAssets(List<DataStore> stores) {
    LineageGraph resourceGraph = newResourceGraph(null);
    if ((resourceGraph == null) || (stores == null)) {
      return null;
    }
    for (DataStore store : stores) {
      if (StringUtils.isEmpty(store.getId())) {
        throw new IllegalArgumentException("Store id is not set, store: " + store.toString());
      }
    }
    List<DataAsset> assets = new ArrayList<>();
    for (LineageNode n : resourceGraph.getNodes().values()) {
      if (n.getQri().getResourceType() == QRIResourceType.TMC) {
        continue;
      }
      boolean duplicated = false;
      // Duplicates are found by scanning the assets built so far for the same secure QRI with
      // container.
      for (DataAsset as : assets) {
        if (StringUtils.equals(as.getTechnicalName(), QRIBuilder.getSecureQriWithContainer(n.getQri().toString()))) {
          duplicated = true;
          break;
        }
      }
      if (duplicated) {
        LOGGER.info("duplicated data asset node: {}", n);
        continue;
      }
      DataStore foundStore = null;
      // The first store whose type equals the node's mapped type is used. Nodes with no matching
      // store are silently skipped.
      for (DataStore store : stores) {
        String storeType = getDataStoreType(n.getQri());
        if (StringUtils.equals(storeType, store.getType())) {
          foundStore = store;
          break;
        }
      }
      if (foundStore == null) {
        continue;
      }
      DataAsset da = new DataAsset();
      da.setTechnicalName(QRIBuilder.getSecureQriWithContainer(n.getQri().toString()));
      da.setName(da.getTechnicalName());
      DataStoreInfo dsi = new DataStoreInfo();
      dsi.setId(foundStore.getId());
      da.setDataStoreInfo(dsi);
      da.setAppId(tmcTaskId);
      da.setAppType("CONNECTION_BASED_DATASET");
      assets.add(da);
    }
    return assets;
  }

  @Override
  public List<DataSet> newDataSets(List<DataAsset> assets) {
    LineageGraph resourceGraph = newResourceGraph(null);
    if ((resourceGraph == null) || (assets == null)) {
      return null;
    }
    for (DataAsset asset : assets) {
      if (StringUtils.isEmpty(asset.getId())) {
        throw new IllegalArgumentException("Asset id is not set, asset: " + asset.toString());
      }
      if (asset.getDataStoreInfo() == null || StringUtils.isEmpty(asset.getDataStoreInfo().getId())) {
        throw new IllegalArgumentException("DataStore is not set, asset: " + asset.toString());
      }
    }
    List<DataSet> datasets = new ArrayList<>();
    for (LineageNode n : resourceGraph.getNodes().values()) {
      if (n.getQri().getResourceType() == QRIResourceType.TMC) {
        continue;
      }
      DataAsset foundAsset = null;
      for (DataAsset asset : assets) {
        // A node belongs to the first asset, in list order, whose technical name is a prefix of
        // the node's secure QRI.
        if (StringUtils.startsWith(n.getQri().toString(), asset.getTechnicalName())) {
          foundAsset = asset;
          break;
        }
      }
      if (foundAsset == null) {
        continue;
      }
      Schema schema = new Schema();
      List<DataField> fields = new ArrayList<>();
      Set<String> colNames = new HashSet<>();
      for (TableColumn col : n.getColumns()) {
        // Columns are deduplicated by exact name before mapping. A later repeat is skipped even
        // when the first occurrence mapped to null.
        if (colNames.contains(col.getName())) {
          continue;
        }
        colNames.add(col.getName());
        DataField df = DataField.newDataField(col);
        if (df != null) {
          fields.add(df);
        }
      }
      // An empty field list only logs a warning. The data set is still produced, just without a
      // schema.
      if (fields.isEmpty()) {
        LOGGER.warn("fields are empty for data set node: {}", n);
      }
      schema.setDataFields(fields.toArray(new DataField[0]));
      schema.setSchemaName(n.getSchemaFromLabel());

      DataSet ds = new DataSet();
      String techName = n.getLabel();
      String name = techName;
      // DB nodes take both names from the data table, and unlike newPayloadDataInfos there is no
      // Oracle-specific technical name.
      if (n.getQri().getResourceType() == QRIResourceType.DB) {
        techName = n.getDataTable().getTechnicalName();
        name = n.getDataTable().getName();
      }
      ds.setTechnicalName(techName);
      ds.setName(name);
      ds.setQri(n.getQri().toClearString());
      ds.setSecureQri(n.getQri().toString());
      ds.setType(n.getQri().getSubType());
      if ((schema.getDataFields() != null) && (schema.getDataFields().length > 0)) {
        ds.setSchema(schema);
      }

      DataAssetInfo dai = new DataAssetInfo();
      dai.setId(foundAsset.getId());
      dai.setDataStoreInfo(foundAsset.getDataStoreInfo());
      ds.setDataAssetInfo(dai);
      datasets.add(ds);
    }
    return datasets;
  }

  /**
   * Graphs are always directed. The edge list must be non-null because it is copied into an array.
   */
  protected LineageGraph newGraph(LineageGraphType type, LineageMetadata metadata, Map<String, LineageNode> nodes,
      List<LineageEdge> edges) {
    LineageGraph graph = new LineageGraph();
    graph.setType(type.name());
    graph.setDirected(true);
    graph.setMetadata(metadata);
    graph.setNodes(nodes);
    graph.setEdges(edges.toArray(new LineageEdge[0]));
    return graph;
  }

  protected LineageNode newNode(String nodeId, String label, QRIBuilder qri, LineageNodeType type, String subType) {
    LineageNode node = new LineageNode();
    node.setId(nodeId);
    node.setLabel(label);
    node.setQri(qri);
    LineageNodeMetadata metadata = new LineageNodeMetadata();
    // The metadata id is the secure QRI string, which is separate from the node id passed in.
    metadata.setId(qri.toString());
    metadata.setNodeType(type);
    metadata.setSubType(subType);
    node.setMetadata(metadata);
    return node;
  }

  protected LineageEdge newEdge(String id, String sourceConnectorType, String sourceConnectorId, String targetConnectorType,
      String targetConnectorId) {
    LineageEdge edge = new LineageEdge();
    edge.setId(id);
    edge.setSourceConnectorId(sourceConnectorId);
    edge.setSourceConnectorType(sourceConnectorType);
    edge.setTargetConnectorId(targetConnectorId);
    edge.setTargetConnectorType(targetConnectorType);
    return edge;
  }

  /**
   * The argument must be non-null; the formatting follows DATETIME_FORMATTER, millisecond
   * precision with an hour-level offset.
   */
  protected String formatDateTime(OffsetDateTime dateTime) {
    String formattedDate = dateTime.format(DATETIME_FORMATTER);
    return formattedDate;
  }

  protected LineageNode newTmcTaskNode(String nodeId, String label, QRIBuilder builder, LineageNodeType nodeType, String nodeSubType) {
    // Delegates directly to newNode with the same arguments.
    LineageNode node = newNode(nodeId, label, builder, nodeType, nodeSubType);
    return node;
  }

  /**
   * Gate checked first by newGraphs; false makes it return null without building graphs.
   */
  protected abstract boolean existOutputDataset();

  /**
   * Called on the resource graph; false makes newGraphs return null.
   */
  protected abstract boolean generateGraph(LineageGraph graph);

  /**
   * Called once per successful newGraphs call, after the graph array is set.
   */
  protected abstract void afterGraphCreated(LineageGraphs graphs);

  /**
   * Called on each payload before it is returned; an exception here makes newPayload return null.
   */
  protected abstract void afterPayloadCreated(TaskLineagePayload payload);
}
