/*
 * Checks a DataAdapter: name is required and must not belong to another adapter, datasourceId must
 * be a positive number, and sql is required. Each failing rule adds one result under its field
 * name.
 */
package itx.dashie.validator;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.DataAdapter;
import itx.dashie.db.service.DataAdapterService;

import java.util.List;

import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

//------------------------------------------------------------------------------------------------
public class DataAdapterValidator extends BaseValidator<DataAdapter> {
	
	
	public DataAdapterValidator() {
		
		super.addValidator("name", (da) -> {
			if (StringUtil.isEmpty(da.getName()))
				return new ValidatorResult(false, "required");
			
			try {
				DataAdapterService daservice = DashieObjectContainer.getInstance().getDataAdapterService();
				List<DataAdapter> das = daservice.readByName(da.getName());
				for (DataAdapter da2 : das) {
					// Any adapter returned for this name with a different id is a clash, and the
					// first one found ends the loop.
					if (da2.getDataAdapterId().equals(da.getDataAdapterId())) // exclude self
						continue;
					return new ValidatorResult(false, "name in use");
				}
				
			} catch (Exception ex) {
				// A lookup failure is only printed, so the name then passes.
				ex.printStackTrace();
			}
			
			return null;
		});
		
		super.addValidator("datasourceId", (da) -> {
			if ((da.getDatasourceId() == null) || (da.getDatasourceId() <= 0))
				return new ValidatorResult(false, "required");
			return null;
		});
		
		super.addValidator("sql", (da) -> {
			if (StringUtil.isEmpty(da.getSql()))
				return new ValidatorResult(false, "required");
			return null;
		});
		
		
	}
	
	
	
}
