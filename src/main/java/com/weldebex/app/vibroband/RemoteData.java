/*
 * Plain holder of a counter and a vibration value; only the vibration can be read back.
 */
package com.weldebex.app.vibroband;

public class RemoteData
{

	public RemoteData(){}
	
	public RemoteData(int counter,int vibration){
		this.vibration=vibration;
		this.counter=counter;
	}
	
	private int vibration;
	private int counter;
	
	
	public int getVibration(){
		
		return vibration;
	}
	
	
}
