/*
 * Turns a dataloader record into a runnable task by its type: "query" gives a QueryDataloader and
 * "moneybird" a MoneybirdDataloader, each named by the record's description; any other type, null
 * included, throws InvalidStateException.
 */
package itx.dashie.task.dataloader;

import itx.dashie.datasource.moneybird.MoneybirdDataloader;
import itx.dashie.db.model.Dataloader;

import java.sql.SQLException;

import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.jobs.TaskBase;

public class DataloaderTaskFactory {

	public static TaskBase createDataloaderTask(Dataloader dl) throws SQLException, JTBException {
		String t = dl.getType();
		if("query".equals(t)) {
			QueryDataloader ql = new QueryDataloader(dl);
			ql.setTaskName(dl.getDescription());
			return ql;
		}else if("moneybird".equals(t)) {
			MoneybirdDataloader ml = new MoneybirdDataloader(dl);
			ml.setTaskName(dl.getDescription());
			return ml;
		}else
			throw new InvalidStateException("Unknown dataloader type: " + dl.getType());
	}
	
}
