/*
 * Operator storage over the operators hash file. Reads, counts, lists and updates go through the
 * shared helpers. Adding and deleting do nothing, and addObject and deleteObject(IDataObject)
 * return null.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.hashfile.dataobjects.OperatorHashRecord;

import java.util.List;

public class FileOperatorsStorage extends	FileObjectStorage {

	@Override
	public IDataObject addObject(IDataObject object) {
		return null;
	}

	@Override
	public IDataObject deleteObject(IDataObject object) {
		return null;
	}

	@Override
	public void deleteObject(int objectId) {
	}

	@Override
	public void deleteObject(String objectId) {
	}

	@Override
	public IDataObject getObject(int operatorId) {
		OperatorHashRecord operatorHashRecord = new OperatorHashRecord();
		// The lookup key is the operator id, set on the record's own operator.
		operatorHashRecord.getOperator().setOperatorId(operatorId);
		return (IDataObject)getFileObject	(AdvFileBase.hfOPERATORS, operatorHashRecord);
	}

	@Override
	public IDataObject getObject(String operatorId)	{
		// Integer.parseInt throws NumberFormatException for an id that is not numeric.
		return getObject(Integer.parseInt(operatorId));
	}

	@Override
	public int getObjectCount() {
		return getFileRecordCount(AdvFileBase.hfOPERATORS);
	}

	@Override
	public List getObjectList(int start, int max) {
		return getFileObjectList(AdvFileBase.hfOPERATORS,	start, max);
	}

	@Override
	public IDataObject updateObject(IDataObject object) {
		// The cast to Operator throws ClassCastException for other types. The argument is returned
		// whether or not the update succeeded.
		doFileObjectUpdate( AdvFileBase.hfOPERATORS, new OperatorHashRecord( (Operator)object ) );
		return object;
	}
	
}
