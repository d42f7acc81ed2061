/*
 * Holds the name, UUID, type number and power state of one polled item, plus child entries of the
 * same type, so a set of results can form a tree.
 */
package jcc.manager;

import java.util.Vector;

import tw.com.aten.virtualization.AtenPowerState;

public class GenericStatusPolling_info{
	private String  m_strname;
	private String  m_uuid;
	private int        m_CCType;
	
	private AtenPowerState          m_powerst;
	
	private Vector        m_childVect = new Vector() ;
	
	void setname(String str){
		 m_strname = str;
	}
	
	void setuuid(String str){
		 m_uuid = str;
	}
	
	void setCCType(int int1){
		 m_CCType = int1;
	}
	
	void setpowerst(AtenPowerState powerst){
		 m_powerst = powerst;
	}
	
	void addChild(GenericStatusPolling_info lsi){
		m_childVect.add(lsi);
	}
	
	String getuuid(){
		return  m_uuid;	
	}
	
	int getCCType(){
		return  m_CCType;	
	}
	
	AtenPowerState getpowerst (){
		return m_powerst;
	}
	/**
	 * Returns the live Vector, so additions through it change this object.
	 */
	Vector getChildVect(){
		return m_childVect;
	}
}
