package com.priverix.macman.sdk.impl;

import com.priverix.macman.sdk.AppClientOperation;

/**
 * Stands in for an operation that is attached later. A null realOp counts as cancelled.
 */
class AppClientOperationWrapper implements AppClientOperation {
	
	AppClientOperation realOp;

	public AppClientOperationWrapper(AppClientOperation realOp) {
		this.realOp = realOp; // can be null at this stage
	}
	
	void setRealOp(AppClientOperation realOp){
		this.realOp = realOp;
	}
	
	@Override
	public boolean isCancelled() {
		return realOp==null; // if we have a real operation in progress then it is not cancelled
	}

	@Override
	public void cancel() {
		// A second cancel does nothing, because realOp is already null.
		if(realOp!=null){
			realOp.cancel();
			realOp=null;
		}
	}
}
