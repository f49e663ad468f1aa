/*
 * Lists all dataloaders as JSON and stores a new display order for them.
 */
package itx.dashie.controller.dataloader;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.db.model.DataloaderDto;
import itx.dashie.db.service.DataloaderService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.util.NumberUtil;

public class DataloaderListController extends BaseController {
	protected DataloaderService dataloaderService;
	
	public DataloaderService getDataloaderService() {return dataloaderService;}
	public void setDataloaderService(DataloaderService dataloaderService) {this.dataloaderService = dataloaderService;}
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}
	
	public void indexAction(WebRequest req) throws Exception {
		List<DataloaderDto> dataloaders = dataloaderService.readDataloaders();
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		r.put("dataloaders", dataloaders);
		
		req.renderJson(r);
	}
	
	/**
	 * The ids parameter is a comma-separated list of dataloader ids. It is parsed by
	 * NumberUtil.csl2int and passed in list order to updateSortDataloaders, which receives the
	 * full ordering in one call.
	 */
	public void updateSortAction(WebRequest req) throws Exception {
		String strIds = req.getParamTrim("ids");
		List<Integer> ids = NumberUtil.csl2int(strIds);
		dataloaderService.updateSortDataloaders(ids);
		
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("success", true);
		
		req.renderJson(r);
	}
}
