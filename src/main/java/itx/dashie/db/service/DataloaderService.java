/*
 * Reads, saves, deletes and reorders dataloaders and their key/value settings. For loaders of type
 * "moneybird" it also handles their ordered list of Moneybird actions. Both readDataloader and
 * save branch on that type, so actions are loaded or written only for moneybird loaders.
 */
package itx.dashie.db.service;

import itx.dashie.db.model.Dataloader;
import itx.dashie.db.model.DataloaderDto;
import itx.dashie.db.model.DataloaderMoneybirdAction;
import itx.dashie.db.model.DataloaderSetting;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.service.ServiceBase;

public class DataloaderService extends ServiceBase {
		
	public List<DataloaderDto> readDataloaders() throws SQLException, JTBException {
		// The left join keeps loaders without a matching datasource, and each row is wrapped in a
		// DataloaderDto.
		String sql = "select dl.*, ds.description datasource_description from ds__dataloader dl left join ds__datasource ds on (ds.datasource_id = dl.datasource_id) order by dl.sort ";
		List<Dataloader> loaders = queryToList(Dataloader.class, sql);
		List<DataloaderDto> r = new ArrayList();
		for (Dataloader dl : loaders) {
			DataloaderDto dto = DataloaderDto.build(dl);
			r.add(dto);
		}
		return r;
	}

	public Dataloader readDataloader(Integer dataloaderId) throws SQLException, JTBException {
		Dataloader dl = queryToObject(Dataloader.class, "select * from ds__dataloader where dataloader_id = ?", dataloaderId);
		if (dl == null) {
			throw new ObjectNotFoundException("Dataloader not found");
		}
		//	load settings
		List<DataloaderSetting> l = queryToList(DataloaderSetting.class, "select * from ds__dataloader_setting where dataloader_id = ?", dl.getDataloaderId());
		dl.setSettingsList(l);
		//	load moneybird actions?
		if ("moneybird".equals(dl.getType())) {
			// Actions come back ordered by sort, which matches the positional reuse in
			// saveMoneybirdActions.
			dl.moneybirdActions = loadMoneybirdActions(dl.getDataloaderId());
		}
		return dl;
	}
	
	public void save(Dataloader dl) throws IOException, SQLException, JTBException {
		//	new dataloaders need a sort indicator
		if (dl.getDataloaderId() == null) {
			// A new loader goes after the current last one: a max sort of 4 gives sort 5, and an
			// empty table (null max) gives 1.
			Integer maxSort = queryValue(Integer.class, "select max(sort) from ds__dataloader where sort is not null");
			if (maxSort == null) {
				maxSort = 0;
			}
			dl.setSort(maxSort+1);
		}
		//	save loader
		connection.save("ds__dataloader", "dataloader_id", dl);
		//	save settings
		List<DataloaderSetting> settings = dl.getSettingsList();
		for (DataloaderSetting set : settings) {
			// Settings are matched by loader and key. An existing row keeps its id and only takes
			// the new value; otherwise the incoming setting is inserted for this loader. Settings
			// absent from the list are left in place.
			DataloaderSetting ds_old = queryToObject(DataloaderSetting.class, "select * from ds__dataloader_setting where dataloader_id = ? and key = ?", dl.getDataloaderId(), set.getKey());
			if (ds_old != null) {
				ds_old.setValue(set.getValue());
				getConnection().save("ds__dataloader_setting", "dataloader_setting_id", ds_old);
			} else {
				set.setDataloaderId(dl.getDataloaderId());
				getConnection().save("ds__dataloader_setting", "dataloader_setting_id", set);
			}
		}
		//	save moneybird actions (only applies to Moneybird dataloaders)
		saveMoneybirdActions(dl);
	}
	
	//	It is possible that we're dealing with a MoneybirdDataloader where Moneybird Actions must be saved as well
	public void saveMoneybirdActions(Dataloader dl) throws SQLException, JTBException, IOException {
		//	only Moneybird dataloaders have MBA's
		if (!"moneybird".equals(dl.getType()))
			return;
		//	load present mba's
		List<DataloaderMoneybirdAction> oldies = queryToList(DataloaderMoneybirdAction.class, "select * from ds__dataloader_moneybird_action where dataloader_id = ? order by sort", dl.getDataloaderId());
		//	overwrite old with new actions
		if (dl.moneybirdActions != null) {
			// Existing rows are reused by position, not by content: new action x takes the id of
			// old action x, and sort is rewritten 0-based.
			for (int x=0; x < dl.moneybirdActions.size(); x++) {
				DataloaderMoneybirdAction newy = dl.moneybirdActions.get(x);
				if (x < oldies.size()) {
					DataloaderMoneybirdAction old = oldies.get(x);
					newy.setDataloaderMoneybirdActionId(old.getDataloaderMoneybirdActionId());
				}
				newy.setDataloaderId(dl.getDataloaderId());
				newy.setSort(x);
				connection.save("ds__dataloader_moneybird_action", "dataloader_moneybird_action_id", newy);
			}
		}
		//	delete leftovers
		int reccount = dl.moneybirdActions != null ? dl.moneybirdActions.size() : 0;
		// Leftover old rows are deleted from the end. With 5 old and 3 new actions, x runs 5 then
		// 4, removing old entries 4 and 3 (0-based). With a null action list every old row is
		// deleted.
		for (int x=oldies.size(); x > reccount; x--) {
			Integer id = oldies.get(x-1).getDataloaderMoneybirdActionId();
			connection.query("delete from ds__dataloader_moneybird_action where dataloader_moneybird_action_id = ?", id);
		}
	}
	
	public List<DataloaderMoneybirdAction> loadMoneybirdActions(Integer dataloaderId) throws SQLException, JTBException {
		return queryToList(DataloaderMoneybirdAction.class, "select * from ds__dataloader_moneybird_action where dataloader_id = ? order by sort", dataloaderId);
	}
	
	public void deleteDataloader(Integer dataloaderId) throws SQLException {
		// Settings and Moneybird action rows are removed before the loader row.
		connection.query("delete from ds__dataloader_setting where dataloader_id = ?", dataloaderId);
		connection.query("delete from ds__dataloader_moneybird_action where dataloader_id = ?", dataloaderId);
		connection.query("delete from ds__dataloader where dataloader_id = ?", dataloaderId);
	}
	
	public void updateSortDataloaders(List<Integer> dataloaderIds) throws SQLException {
		for (int x=0; x < dataloaderIds.size(); x++) {
			Integer id = dataloaderIds.get(x);
			// Sort is 1-based in list order.
			connection.query("update ds__dataloader set sort = ? where dataloader_id = ?", x+1, id);
		}
	}
}
