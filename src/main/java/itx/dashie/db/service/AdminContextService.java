/*
 * Reads, saves, deletes and reorders admin context rows in ds__admin_context through the inherited
 * query helpers and connection. Saving a context marked default clears that flag on every other
 * row, and a delete is refused when it would leave the table with no context.
 */
package itx.dashie.db.service;

import itx.dashie.db.model.AdminContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.BooleanUtil;

public class AdminContextService extends ServiceBase {

	public AdminContext readAdminContext(Integer adminContextId) throws SQLException, JTBException {
		return queryToObject(AdminContext.class, "select * from ds__admin_context where admin_context_id = ?", adminContextId);
	}

	
	public void save(AdminContext ac) throws IOException, SQLException {
		this.connection.save("ds__admin_context", "admin_context_id", ac);
		// The row is written first, and this update then clears the flag on all rows except this
		// id, so this context becomes the only one marked default.
		if (BooleanUtil.isTrue(ac.getDefaultSelected())) {
			connection.query("update ds__admin_context set default_selected = false where admin_context_id <> ?", ac.getAdminContextId());
		}
	}

	public void deleteAdminContext(Integer adminContextId) throws SQLException, JTBException {
		AdminContext ac = readAdminContext(adminContextId);
		delete(ac);
	}
	
	public void delete(AdminContext ac) throws SQLException, InvalidStateException {
		//	make sure there would be at least 1 remaining
		Integer i = queryValue(Integer.class, "select count(*) from ds__admin_context");
		// The count covers the whole table, so with one row left any delete is refused, while with
		// three rows any one of them may go.
		if (i <= 1) {
			throw new InvalidStateException("At least 1 AdminContext required");
		}
		connection.query("delete from ds__admin_context where admin_context_id = ?", ac.getAdminContextId());
	}

	
	public List<AdminContext> readAdminContexts() throws SQLException, JTBException {
		return queryToList(AdminContext.class, "select * from ds__admin_context order by sort");
	}
	
	public void updateAdminContextOrder(List<Integer> ids) throws SQLException {
		for (int x=0; x < ids.size(); x++) {
			// Positions are 1-based: ids [7, 3] give context 7 sort 1 and context 3 sort 2.
			connection.query("update ds__admin_context set sort = ? where admin_context_id = ?", x+1, ids.get(x));
		}
	}

}
