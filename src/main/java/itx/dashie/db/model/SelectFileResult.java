/*
 * Mutable result with a uuid, a path starting null and inprogress starting true.
 */
package itx.dashie.db.model;

public class SelectFileResult {

	public String uuid = null;
	public String path = null;
	public Boolean inprogress = true;
	
	public SelectFileResult(String uuid) {
		this.uuid = uuid;
	}
	
}
