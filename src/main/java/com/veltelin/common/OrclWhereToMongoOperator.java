/*
 * Maps the simple class name of a parsed WHERE-clause node to a MongoDB query operator and marks
 * it as a comparison or a logical operator. A static map keyed by that name is filled once, when
 * the enum is loaded. getFromOrclWhereString resolves a fully qualified class name by looking up
 * its part after the last dot.
 */
package com.veltelin.common;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public enum  OrclWhereToMongoOperator {
	EQUALS_TO("EqualsTo", "$eq", OperatorType.COMPARISON.getType()),
	GREATER_THAN_EQUALS("GreaterThanEquals", "$gte", OperatorType.COMPARISON.getType()),
	NOT_EQUALS_TO("NotEqualsTo", "$ne", OperatorType.COMPARISON.getType()),
	GREATER_THAN("GreaterThan", "$gt", OperatorType.COMPARISON.getType()),
	MINOR_THAN_EQUALS("MinorThanEquals", "$lte", OperatorType.COMPARISON.getType()),
	MINOR_THAN("MinorThan", "$lt", OperatorType.COMPARISON.getType()),
	AND_EXPRESSION("AndExpression", "$and", OperatorType.LOGICAL.getType()),
	OR_EXPRESSION("OrExpression", "$or", OperatorType.LOGICAL.getType());
	
	private String orclWhereExpr;
	private String MongoOperator;
	private String operatorType;
	
	/**
	 * Keyed by orclWhereExpr. Each constant has a distinct key, so no entry overwrites another.
	 */
	private static final Map<String, OrclWhereToMongoOperator> map = new HashMap<String, OrclWhereToMongoOperator>();
	static {
		for (OrclWhereToMongoOperator orclWhereToMongoOperator: values()) {
			map.put(orclWhereToMongoOperator.getOrclWhereExpr(), orclWhereToMongoOperator);
		}
	}
	
	OrclWhereToMongoOperator(String orclWhereExpr, String mongoOperator, String operatorType) {
		this.orclWhereExpr = orclWhereExpr;
		this.MongoOperator = mongoOperator;
		this.operatorType = operatorType;
	}
	
	/**
	 * For example, "a.b.GreaterThan" splits to its last segment, GreaterThan, which returns
	 * GREATER_THAN ($gt). Input with no dot is looked up whole. Blank input returns null, and so
	 * does any unmapped name such as LikeExpression. The lookup is case-sensitive.
	 */
	public static OrclWhereToMongoOperator getFromOrclWhereString(String orclWhereExprFull) {
		if (StringUtils.isNotBlank(orclWhereExprFull)) {
			String[] split = orclWhereExprFull.split("\\.");
			String orclWhereExpr = split[split.length - 1];
			return map.get(orclWhereExpr);
		}
		return null;
	}

	public String getOrclWhereExpr() {
		return this.orclWhereExpr;
	}

	public String getMongoOperator() {
		return this.MongoOperator;
	}
	
	public String getOperatorType() {
		return this.operatorType;
	}
	
	/**
	 * Constants store the result of getType(), the string "Comparison" or "Logical", rather than
	 * this enum itself.
	 */
	enum OperatorType {
		COMPARISON("Comparison"),
		LOGICAL("Logical");
		
		private String type;
		
		OperatorType(String type) {
			this.type = type;
		}
		
		public String getType() {
			return this.type;
		}
	}
}
