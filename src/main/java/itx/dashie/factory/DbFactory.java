/*
 * Creates the container's SQLite connection, pointing it at data.db inside the data directory the
 * object container reports, and connects it before returning it.
 */
package itx.dashie.factory;

import itx.dashie.container.DashieObjectContainer;

import belnorix.container.BeanFactory;
import belnorix.db.sqlite.SqlLiteConnection;

public class DbFactory implements BeanFactory {

	@Override
	public Object createObject() throws Exception {
		String datadir = DashieObjectContainer.getInstance().getDataDir();
		SqlLiteConnection con = new SqlLiteConnection();
		con.setPath(datadir + "/data.db");
		con.connect();
		return con;
	}

}
