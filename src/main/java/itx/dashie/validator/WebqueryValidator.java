/*
 * Validates Webquery records: description and endpointName are each required and must not match a
 * different stored webquery. Both rules fetch WebdataService from the container on each run, print
 * any lookup failure and treat it as a pass.
 */
package itx.dashie.validator;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.Webquery;
import itx.dashie.db.service.WebdataService;

import belnorix.model.validator.ValidatorResult;

import org.eclipse.jetty.util.StringUtil;

//------------------------------------------------------------------------------------------------
public class WebqueryValidator extends BaseValidator<Webquery> {
	

	//------------------------------------------------------------------------------------------------
	public WebqueryValidator() {
		
		super.addValidator("description", (webquery) -> {
			
			if (StringUtil.isEmpty(webquery.getDescription()))
				return new ValidatorResult(false, "required");

			try {
				WebdataService wservice = DashieObjectContainer.getInstance().getWebdataService();
				Webquery wq = wservice.readByDescription(webquery.getDescription());
				// Only one record is read per description. It is accepted when absent or when its
				// id equals this webquery's id, and a new webquery with a null id fails on any
				// match.
				if ((wq == null) || (wq.getWebqueryId().equals(webquery.getWebqueryId()))) // new webquery OR readByDescription() returns this record
					return null;
				else 
					return new ValidatorResult(false, "in use");
					
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
				
		});

		// Same uniqueness pattern as the description rule, keyed on the endpoint name.
		super.addValidator("endpointName", (webquery) -> {
			
			if (StringUtil.isEmpty(webquery.getEndpointName()))
				return new ValidatorResult(false, "required");

			try {
				WebdataService wservice = DashieObjectContainer.getInstance().getWebdataService();
				Webquery wq = wservice.readByEndpointName(webquery.getEndpointName());
				if ((wq == null) || (wq.getWebqueryId().equals(webquery.getWebqueryId()))) // new webquery OR readByEndpointName() returns this record
					return null;
				else 
					return new ValidatorResult(false, "in use");
					
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
				
		});
		
	}

}
