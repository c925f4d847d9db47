package com.solnevio.rpc.common;

public class RpcProperties {
	public static String host="192.168.1.166";
	public static int port=12345;

	public static void main(String... args) {
		for(int i=0;i<10;i++){
			new RpcProperties();
		}
	}
}
