/*
 * Keeps two registries of Macro objects: a system map keyed by macro name, and one UserMacro
 * container per user ID. setSystemMacro and setUserMacro take a command (0 add, 1 remove, 2
 * update) and look up the existing entry by name. They return a negative code when that lookup
 * contradicts the command, and otherwise call the matching helper, which returns the macro's mid.
 * One shared instance comes from getInstance, and its synchronized methods serialize map changes.
 * close empties both registries, closing each UserMacro first.
 */
package jcc.manager;

import java.util.HashMap;

// 매크로 관리자
public class MacroManager {

	/**
	 * System macros keyed by szName, so a put with an existing name replaces that entry.
	 */
	HashMap sysmacromap = new HashMap();
	/**
	 * UserMacro per user ID, stored only when setUserMacro adds a macro.
	 */
	HashMap usermap = new HashMap();

    private MainEventListener listener;
	
	private static MacroManager macromanager = new MacroManager();
	
	static MacroManager getInstance(){
		return macromanager;		
	}

	public int init(MainEventListener listener){
		this.listener = listener;
		return 0;
	}
	
	synchronized void close(){
		sysmacromap.clear();
		
		if(usermap != null && usermap.size()>0){
			Object ms[] = usermap.values().toArray();
			for(int i=0; i<ms.length; i++){
				UserMacro um = (UserMacro)ms[i];
				if(um != null){
					um.close();
				}
			}
		}
		usermap.clear();
	}

	int sysmid = 0; 
	/**
	 * Yields 1 to 65534, then wraps: after 65534 the increment reaches 65535, which is reset to 1.
	 * It is not synchronized itself and is called only from addSystemMacro, which holds the lock.
	 */
	int generateMID(){
		sysmid++;
		
		if( sysmid == 65535 ){
			sysmid = 1;
		}
		
		return sysmid;		
	}

	synchronized Macro getSystemMacro(String szName){
		Macro sysmacro = (Macro)sysmacromap.get(szName);
		
		if( sysmacro != null ){
			return sysmacro;				
		}
		else{
			return null;
		}
	}

	synchronized Object[] getSystemMacros(){
		if(sysmacromap.size()==0){
			return null;
		}
		return sysmacromap.values().toArray();
	}
	
	synchronized int addSystemMacro(Macro newmacro){
		newmacro.mid = generateMID();
		
		sysmacromap.put(newmacro.szName, newmacro);
		return newmacro.mid;
	}
	
	/**
	 * The key removed is newmacro's name, and the returned mid is newmacro's own, not the stored
	 * entry's.
	 */
	synchronized int removeSystemMacro(Macro oldmacro, Macro newmacro){

		newmacro.szSysID = oldmacro.szSysID;
		sysmacromap.remove(newmacro.szName);
		
		return newmacro.mid;
	}
	
	/**
	 * The old name is removed before the put, so a rename leaves no stale key. newmacro keeps its
	 * mid but takes the stored system ID.
	 */
	synchronized int updateSystemMacro(Macro oldmacro, Macro newmacro){

		newmacro.szSysID = oldmacro.szSysID;

		sysmacromap.remove(oldmacro.szName);
		sysmacromap.put(newmacro.szName, newmacro);
		
		return newmacro.mid;
	}

	/**
	 * Returns -1 when adding an existing name, -2 when removing a missing one, and -3 when an
	 * update finds no match. Any other cmd returns 0 and changes nothing.
	 */
	synchronized int setSystemMacro(int cmd, Macro newmacro){
		int result = 0;
		Macro oldmacro = (Macro)sysmacromap.get(newmacro.szName);
		
		switch(cmd){
		case 0: // ADD
			if( oldmacro != null){ // 매크로 존재
				return -1;
			}
			result = addSystemMacro(newmacro);
			break;
		case 1: // REMOVE
			if( oldmacro == null){ // 매크로 없음
				return -2;
			}
			result = removeSystemMacro(oldmacro, newmacro);
			break;
		case 2: // UPDATE
			// The name may have changed, so the update falls back to matching mid. For example,
			// renaming "a" to "b" with the same mid finds "a" here.
			if( oldmacro == null){ // 매크로 없음
				Object[] ms = getSystemMacros();
				if( ms != null ){
					for( int i=0;i<ms.length; i++){
						if( newmacro.mid == ((Macro)ms[i]).mid ){
							oldmacro = (Macro)ms[i];
							break;
						}
					}
				}
			}

			if( oldmacro == null){ // 매크로 없음
				return -3;
			}

			result = updateSystemMacro(oldmacro, newmacro);
			
			break;
		}

		return result;
	}

	synchronized Macro getUserMacro(String szUserID, String szName)
	{
		UserMacro um = (UserMacro)usermap.get(szUserID);
		Macro umv = null;
		if(um != null){
			umv = um.getMacro(szName);
		}
		return umv;
	}

	synchronized Object[] getUserMacros(String szUserID){

		Object ms[] = null;
		UserMacro um = (UserMacro)usermap.get(szUserID);
		if(um != null){
			ms = um.getMacros();
		}
		
		return ms;
	}
	
	// 결과 매크로 아이디를 반환한다.
	synchronized int addUserMacro(String szUserID, Macro newmacro, UserMacro um){
		um.addMacro(newmacro);
		// Putting an existing container again is harmless, and this put is what registers a newly
		// created one.
		usermap.put( szUserID, um );

		return newmacro.mid;
	}
	
	synchronized int removeUserMacro(Macro umv, Macro newmacro, UserMacro um){
		um.removeMacro(newmacro);
		return newmacro.mid;
	}
	
	synchronized int updateUserMacro(Macro umv, Macro newmacro, UserMacro um){
		um.updateMacro(umv, newmacro);
		return newmacro.mid;
	}
	
	synchronized int setUserMacro(int cmd, String szUserID, Macro newmacro){

		int result = 0;
		UserMacro um = (UserMacro)usermap.get(szUserID);
		// A user with no container can only add. Any other command returns -1 here, before a
		// container is created.
		if(um == null){
			if(cmd != 0){
				return -1;
			}
			else{
				um = new UserMacro(szUserID);
			}
		}

		Macro umv = um.getMacro(newmacro.szName);

		switch(cmd){
		case 0: // ADD
			if( umv != null){
				return -1;
			}

			result = addUserMacro( szUserID, newmacro, um );
			
			break;
		case 1: // REMOVE

			if( umv == null){ // 매크로 없음
				return -2;
			}

			result = removeUserMacro( umv, newmacro, um );
			
			break;
		case 2: // UPDATE
			if( umv == null){
				// Same mid fallback as the system update, for renamed user macros.
				Object[] ms = um.getMacros();
				if( ms != null ){
					for( int i=0;i<ms.length;i++){
						if( newmacro.mid == ((Macro)ms[i]).mid ){
							umv = (Macro)ms[i];
							break;
						}
					}
				}
			}

			if( umv == null){
				return -3;
			}
			
			result = updateUserMacro( umv, newmacro, um );
			
			break;
		}
	
		return result;
	}
}
