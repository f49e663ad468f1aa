/*
 * Reads, saves and deletes web query definitions stored in ds__webquery, each tied to a datasource
 * id and an endpoint name. Lookups are by id, description or endpoint name. The single-row readers
 * use queryToObject, while the full listing uses QueryBuilder and selects only summary columns.
 */
package itx.dashie.db.service;

import itx.dashie.db.model.Webquery;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.List;

import belnorix.db.common.QueryBuilder;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;

public class WebdataService  extends ServiceBase {

	public List<Webquery> readAllWebqueries() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, SQLException {
		// Selects four summary columns ordered by description, so other Webquery fields stay unset
		// in the listed objects.
		QueryBuilder qb  = new QueryBuilder(this.connection);
		qb.addSelectField("webquery_id");
		qb.addSelectField("datasource_id");
		qb.addSelectField("description");
		qb.addSelectField("endpoint_name");
		qb.setTable("ds__webquery");
		qb.setRawOrderBy("description asc");
		return qb.toList(Webquery.class);
	}

	public Webquery readWebquery(Integer webqueryId) throws SQLException, JTBException {
		
		return super.queryToObject(Webquery.class, "select * from ds__webquery where webquery_id = ? order by description, endpoint_name", webqueryId);
	}

	public void deleteWebquery(Integer webqueryId) throws SQLException {
		// Property rows that reference the query are deleted before the query row itself.
		super.connection.query("delete from ds__webquery_property where webquery_id = ?", webqueryId);
		super.connection.query("delete from ds__webquery where webquery_id = ?", webqueryId);		
	}

	public Webquery readByDescription(String description) throws SQLException, JTBException {
		return super.queryToObject(Webquery.class, "select * from ds__webquery where description = ?", description);
	}
	
	public Webquery readByEndpointName(String endpointName) throws SQLException, JTBException {
		// Matches the stored endpoint name exactly, and returns whatever queryToObject gives when
		// no row matches.
		return super.queryToObject(Webquery.class, "select * from ds__webquery where endpoint_name = ?", endpointName);
	}

	public void save(Webquery webquery) throws IOException, SQLException {
		getConnection().save("ds__webquery", "webquery_id", webquery);		
	}
	
}
