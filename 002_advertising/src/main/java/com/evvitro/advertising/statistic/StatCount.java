/*
 * Concrete counter that adds owner and method properties and lists the five properties that the
 * base class's reflective XML code writes and reads.
 */
package com.evvitro.advertising.statistic;

public class StatCount extends SimpleStatCnt{

private static String[] fieldsName= { "counter", "name",  "comment", "owner", "method" };	

private String owner		= null;	
private String method	= null;			

public StatCount(String name) {
	super(name);
}

/**
 * @param name
 * @param owner
 * @param method
 * @param comment
 */
public StatCount(String name, String owner, String method, String comment) {
	super(name, comment);
	this.owner  = owner;
	this.method = method;
}

public String getMethod() {
	return method;
}

public String getOwner() {
	return owner;
}


public void setMethod(String method) {
	this.method = method;
}

public void setOwner(String owner) {
	this.owner = owner;
}

/**
 * Example: owner X, name hits and counter 7 give <X countName="hits" counter="7" />; a null owner
 * is written as null.
 */
public String getSumStat() {
	StringBuffer xmlString = new StringBuffer(1024);
	
	xmlString.append("<");
	xmlString.append(owner);
	xmlString.append(" countName=\"");
	xmlString.append(name);
	xmlString.append("\" counter=\"");
	xmlString.append(counter);
	xmlString.append("\" />");

	return xmlString.toString();
}

protected String[] getFieldsName() {
		return fieldsName;
}

/**
 * Copies all five properties into a new object, so the clone's counter changes independently of
 * this one.
 */
public IStatCount getClone() {


	
	StatCount Clone = new StatCount(name);
	Clone.comment = comment;
	Clone.counter = counter;
	Clone.method = method;
	Clone.owner = owner;
	
	return (IStatCount) Clone;
}



}
