/*
 * Extracts the node labels used in a Cypher query and treats them as table names for lineage.
 * parseTables parses the text with the openCypher parser and visits each top-level element of the
 * statement. Each single query, or each branch of a union, goes to getTablesFromSingleQuery, which
 * hands the pattern of every MATCH, CREATE or MERGE clause to getTablesFromPattern. Labels are
 * appended in the order they are met, and duplicates are kept.
 */
package org.talend.studio.lineage.utils;

import java.util.ArrayList;
import java.util.List;

import org.opencypher.v9_0.ast.Clause;
import org.opencypher.v9_0.ast.Create;
import org.opencypher.v9_0.ast.Match;
import org.opencypher.v9_0.ast.Merge;
import org.opencypher.v9_0.ast.SingleQuery;
import org.opencypher.v9_0.ast.Statement;
import org.opencypher.v9_0.ast.Union;
import org.opencypher.v9_0.expressions.LabelName;
import org.opencypher.v9_0.expressions.NodePattern;
import org.opencypher.v9_0.expressions.Pattern;
import org.opencypher.v9_0.expressions.PatternElement;
import org.opencypher.v9_0.expressions.PatternPart;
import org.opencypher.v9_0.parser.CypherParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Function1;

public class CPQLParser {
	private static final Logger LOGGER = LoggerFactory.getLogger(CPQLParser.class);

	private CPQLParser() {
	}
	
	/**
	 * Example: "MATCH (p:Person) MERGE (c:City) RETURN p" yields [Person, City]. Parse errors are
	 * not caught here and reach the caller.
	 */
	public static List<String> parseTables(String query) {
		List<String> ret = new ArrayList<String>();
		CypherParser cp = new CypherParser();
		Statement st = cp.parse(query, null, null);
		// The Scala iterator is walked with Function1 callbacks that add to the shared result list
		// and return null.
		st.productIterator().foreach(new Function1<Object, Void>() {
			@Override
			public Void apply(Object v1) {
				if (v1 instanceof SingleQuery) {
					SingleQuery sq = (SingleQuery) v1;
					List<String> labels = getTablesFromSingleQuery(sq);
					if (labels != null && !labels.isEmpty()) {
						ret.addAll(labels);
					}
				} else if (v1 instanceof Union) {
					Union uq = (Union) v1;
					uq.unionedQueries().toList().foreach(new Function1<SingleQuery, Void>() {
						@Override
						public Void apply(SingleQuery sq) {
							List<String> labels = getTablesFromSingleQuery(sq);
							if (labels != null && !labels.isEmpty()) {
								ret.addAll(labels);
							}

							return null;
						}
					});
				}

				return null;
			}
		});

		LOGGER.debug("cpql query: {}, tables: {}", query, ret.toString());
		return ret;
	}

	private static List<String> getTablesFromSingleQuery(SingleQuery query) {
		List<String> ret = new ArrayList<String>();
		if (query == null) {
			return ret;
		}

		query.clauses().toList().foreach(new Function1<Clause, Void>() {
			@Override
			public Void apply(Clause v1) {
				// Clauses other than these three, such as RETURN or WITH, add no labels.
				if (v1 instanceof Match) {
					Match mc = (Match) v1;
					List<String> labels = getTablesFromPattern(mc.pattern());
					if (labels != null && !labels.isEmpty()) {
						ret.addAll(labels);
					}
				} else if (v1 instanceof Create) {
					Create cv = (Create) v1;
					List<String> labels = getTablesFromPattern(cv.pattern());
					if (labels != null && !labels.isEmpty()) {
						ret.addAll(labels);
					}
				} else if (v1 instanceof Merge) {
					Merge mv = (Merge) v1;
					List<String> labels = getTablesFromPattern(mv.pattern());
					if (labels != null && !labels.isEmpty()) {
						ret.addAll(labels);
					}
				}

				return null;
			}
		});

		return ret;
	}

	private static List<String> getTablesFromPattern(Pattern pattern) {
		List<String> ret = new ArrayList<String>();
		if (pattern == null) {
			return ret;
		}

		pattern.patternParts().toList().foreach(new Function1<PatternPart, Void>() {
			@Override
			public Void apply(PatternPart pp) {
				PatternElement pe = pp.element();
				// Only parts whose element is a single node pattern are read. A path such as
				// (a:A)-[:R]->(b:B) is a relationship chain and adds none of its labels.
				if (pe instanceof NodePattern) {
					NodePattern npe = (NodePattern) pe;
					// A node with several labels, as in (n:A:B), adds each of them, A first and
					// then B.
					npe.labels().toList().foreach(new Function1<LabelName, Void>() {
						@Override
						public Void apply(LabelName l) {
							ret.add(l.name());

							return null;
						}
					});
				}

				return null;
			}
		});

		return ret;
	}
}
