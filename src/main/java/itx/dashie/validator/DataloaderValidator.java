/*
 * Validates Dataloader records. Description is required, and for type "moneybird" the action list
 * must be non-empty, must hold no repeated actions and must contain only valid period selections.
 * The two action rules are registered under separate field names so each can report its own
 * result.
 */
package itx.dashie.validator;

import itx.dashie.db.model.Dataloader;
import itx.dashie.db.model.DataloaderMoneybirdAction;

import java.util.LinkedHashMap;
import java.util.Map;

import belnorix.model.validator.ValidatorResult;

import org.eclipse.jetty.util.StringUtil;

//------------------------------------------------------------------------------------------------
public class DataloaderValidator extends BaseValidator<Dataloader> {
	
	public DataloaderValidator() {
		
		super.addValidator("description", (dl) -> {
			if (StringUtil.isEmpty(dl.getDescription()))
				return new ValidatorResult(false, "required");
			return null;
		});
		
		super.addValidator("moneybirdActions", (dl) -> {
			if (!"moneybird".equals(dl.getType())) // only validate moneybird dataloaders
				return null;
			
			if ((dl.moneybirdActions == null) || (dl.moneybirdActions.size() == 0)) 
				return new ValidatorResult(false, "required");
			
			Map<String,Integer> count = new LinkedHashMap<>();
			
			for(int x = 0; x < dl.moneybirdActions.size(); x++) {
				
				DataloaderMoneybirdAction ma = dl.moneybirdActions.get(x);
				
				String str = ma.getAdministrationId();
				// The key joins administration id, endpoint and table prefix with no separator, so
				// "12"+"sales"+"x" gives "12salesx". A null part becomes the text "null".
				str = str + ma.getEndpoint();
				str = str + ma.getTablePrefix();

				Integer counter = count.get(str);
				if (counter == null)
					counter = 0;
				
				counter = counter + 1;
				
				count.put(str, counter);				
			
			}
			
			int recno = 0;
			// recno counts distinct keys in first-seen order, so it can differ from the list
			// position: for actions A, B, B the duplicate is reported as rec #2.
			for (String k : count.keySet()) {
				recno += 1;
				if (count.get(k) > 1)  
					return new ValidatorResult(false, "duplicate action at rec #" + recno);
			}
			
			return null;
		});

		super.addValidator("moneybirdActions-periodCheck", (dl) -> {
			if (!"moneybird".equals(dl.getType())) // only validate moneybird dataloaders
				return null;
			
			if ((dl.moneybirdActions == null) || (dl.moneybirdActions.size() == 0)) 
				return new ValidatorResult(false, "required");
			
			for(int x = 0; x < dl.moneybirdActions.size(); x++) {
				DataloaderMoneybirdAction ma = dl.moneybirdActions.get(x);
				
				// An empty period selection is allowed, and the reported positions are 1-based
				// list indexes.
				if (!StringUtil.isEmpty(ma.getPeriodSelection())) {
					if (!ma.validatePeriodSelection())
						return new ValidatorResult(false, "Invalid period at rec #" + (x + 1));
				}
			
			}
			
			return null;
		});

	}
	
}
