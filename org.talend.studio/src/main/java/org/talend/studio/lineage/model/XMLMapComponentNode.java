/*
 * Builds lineage column mappings for XML-map components. For connector type tXMLMapOut, every
 * input-table column is linked to every column of every output table of each output node; any
 * other type gets an empty map.
 */
package org.talend.studio.lineage.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.config.Config;
import org.talend.studio.runtimelog.RuntimeLog;

public class XMLMapComponentNode extends ComponentNode {

	public XMLMapComponentNode(Map<String, String> customInfo, int connectorKind, Config matchedConfig, List<RuntimeLog> logs) {
		super(customInfo, connectorKind, matchedConfig, logs);
	}

	@Override
	public void updateFieldMapping() {
		// Only marks the node as not a data set; getFiledMapping builds a fresh mapping on each
		// call.
		this.setDataSet(false);
	}

	@Override
	public Map<TableColumn, Set<TableColumn>> getFiledMapping() {
		Map<TableColumn, Set<TableColumn>> mappingData = new HashMap<TableColumn, Set<TableColumn>>();
		if (StringUtils.equals(this.getConnectorType(), "tXMLMapOut")) {
			for (Table t : this.getInputTables()) {
				for (TableColumn srcCol : t.getColumns()) {
					for (ComponentNode node : this.getOutputNodes()) {
						for (Table ot : node.getOutputTables()) {
							for (TableColumn mappedCol : ot.getColumns()) {
								// Example: input columns a and b, with one output node holding a
								// table of x, y and z, give a→{x,y,z} and b→{x,y,z}. The set for a
								// column is created on its first use.
								Set<TableColumn> mappedCols = mappingData.get(srcCol);
								if (mappedCols == null) {
									mappedCols = new HashSet<TableColumn>();
									mappingData.put(srcCol, mappedCols);
								}

								mappedCols.add(mappedCol);
							}
						}
					}
				}
			}
		}

		return mappingData;
	}
}
