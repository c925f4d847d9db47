package com.solnevio.rpc.common;

import java.io.Serializable;
import java.util.Map;

/**
 * One RPC request: its RpcMessageType id and its parameters.
 */
public class RpcMessage implements Serializable {
	private int id;
	private Map params;

	public RpcMessage(int id, Map params) {
		this.id = id;
		this.params = params;
	}

	public int getId() {
		return id;
	}

	public Map getParams() {
		return params;
	}
}
