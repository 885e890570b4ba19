/*
 * Reads connection and table details of Couchbase, Solr and DynamoDB components from their
 * parameter map, where the component's type sits under connector_type. trimQuotes and
 * getAWSDefaultRegion fall back to the delegate log's custom info when the map holds a blank
 * value. parseContainer builds a DynamoDB host address and parseTable builds a Table; both return
 * null for connector types they do not handle.
 */
package org.talend.studio.lineage.utils;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.talend.studio.lineage.model.Table;
import org.talend.studio.runtimelog.RuntimeLog;

public class ComponentInfoParser {
	private static final String CONNECTOR_TYPE = "connector_type";
	
	private static final String[] N1QL_KEYWORDS = {"FROM", "INTO", "UPDATE"};
	
	public static String trimQuotes(Map<String, String> customInfo, String paramName, RuntimeLog delegateLog) {
		String ret = "";
		if(!StringUtils.isBlank(paramName)) {
			ret = customInfo.get(paramName);
		}

		if(StringUtils.isBlank(ret)) {
			ret = delegateLog.getCustomInfo().get(paramName);
		}
		
		// A value that is blank or missing in both sources yields an empty string, never null.
		if(StringUtils.isBlank(ret)) {
			return "";
		}
		
		// At most one quote is removed at each end: "orders" becomes orders, and a lone quote
		// becomes empty.
		if(StringUtils.startsWith(ret, "\"")) {
			ret = StringUtils.substring(ret, 1, ret.length());
		}
		
		if(StringUtils.endsWith(ret, "\"")) {
			ret = StringUtils.substring(ret, 0, ret.length()-1);
		}
		
		return ret;
	} 
	
	public static String getAWSDefaultRegion(Map<String, String> customInfo, String param, RuntimeLog delegateLog) {
		String region = customInfo.get(param);
		if(StringUtils.isBlank(region)) {
			region = delegateLog.getCustomInfo().get(param);
		}
		
		// The DEFAULT check runs on the raw value before quotes are removed; any other value is
		// re-read through trimQuotes.
		if(StringUtils.equals(region, "DEFAULT")) {
			return "us_east_1";
		}
		
		return ComponentInfoParser.trimQuotes(customInfo, param, delegateLog);
	}
	
	public static String parseContainer(Map<String, String> customInfos, RuntimeLog delegateLog) {
		String connectorType = customInfos.get(CONNECTOR_TYPE);
		if(StringUtils.startsWith(connectorType, "tDynamoDB")) {
			// parseBoolean is true only for "true" in any case; a missing value or any other text
			// selects the region-based host.
			boolean useEndPoint = Boolean.parseBoolean(customInfos.get("P_USE_ENDPOINT"));
			if(useEndPoint) {
				return customInfos.get("P_ENDPOINT");
			} else {
				String region = getAWSDefaultRegion(customInfos, "P_REGION", delegateLog);
				// Example: region eu_west_1 gives dynamodb.eu_west_1.amazonaws.com:8000.
				return String.format("dynamodb.%s.amazonaws.com:%s", region, "8000");
			}
		}
		
		if(StringUtils.startsWith(connectorType, "dynamoDB")) {
			String region = getAWSDefaultRegion(customInfos, "P_configuration.dataset.datastore.region", delegateLog);
			return String.format("dynamodb.%s.amazonaws.com:%s", region, "8000");
		}
		
		return null;
	}
	
	public static Table parseTable(Map<String, String> customInfos, RuntimeLog delegateLog) {
		String connectorType = customInfos.get(CONNECTOR_TYPE);
		Table t = new Table();
		// The checks run in order, so a type containing Couchbase is handled here even if it also
		// matches a later test. Values are taken as stored, without quote trimming.
		if(StringUtils.contains(connectorType, "Couchbase")) {
			String bucket = customInfos.get("P_configuration.dataSet.bucket");
			String select = customInfos.get("P_configuration.selectAction");
			String query = customInfos.get("P_configuration.query");
			if(StringUtils.equals(select, "ALL")) {
				t.setName(bucket);
				return t;
			} else if(StringUtils.equals(select, "ONE")) {
				t.setSchema(bucket);
				t.setName(customInfos.get("P_configuration.documentId"));
				return t;
			} else if(query!=null) {
				String table = parseN1Ql(query);
				t.setSchema(bucket);
				t.setName(table);
				return t;
			} else {
				t.setName(bucket);
				return t;
			}
		} else if(StringUtils.contains(connectorType, "Solr")) {
			String mode = customInfos.get("P_configuration.dataset.mode");
			String core = customInfos.get("P_configuration.dataset.core");
			String collection = customInfos.get("P_configuration.dataset.collection");
			if(StringUtils.equals(mode, "USER_MANAGED")) {
				t.setName(core);
			} else {
				t.setName(collection);
			}
			
			return t;
		} else if(StringUtils.startsWith(connectorType, "tDynamoDB")) {
			t.setName(customInfos.get("P_TABLE"));
			return t;
		} else if(StringUtils.startsWith(connectorType, "dynamoDB")) {
			t.setName(customInfos.get("P_configuration.dataset.tableName"));
			return t;
		}
		
		return null;
	}
	
	// Returns the token that follows the first FROM, INTO or UPDATE keyword.
	public static String parseN1Ql(String query) {
		StringTokenizer st = new StringTokenizer(query);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			for(String kw : N1QL_KEYWORDS) {
				if(StringUtils.equalsIgnoreCase(token, kw)) {
					// Tokens split on whitespace only and keywords match in any case, so "insert
					// into b values" gives b. A keyword that is the last token makes nextToken
					// throw NoSuchElementException.
					return st.nextToken();
				}
			}
		}
		
		return null;
	}
}
