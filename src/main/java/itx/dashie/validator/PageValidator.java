/*
 * Validates Page records with the library base validator and the page service fetched once at
 * construction. Title is required and unique, and slug is optional but must be unique when given.
 * Pages are told apart by page number, not by id.
 */
package itx.dashie.validator;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.Page;
import itx.dashie.db.service.PageService;

import belnorix.exception.ContainerException;
import belnorix.model.validator.ValidatorResult;
import belnorix.util.StringUtil;

//------------------------------------------------------------------------------------------------
public class PageValidator extends BaseValidator<Page> {
	
	protected PageService pageService;
	
	public PageValidator() throws ContainerException {
		
		this.pageService = DashieObjectContainer.getInstance().getPageService();
		
		super.addValidator("title", (p) -> {
			
			if (StringUtil.isEmpty(p.getTitle()))
				return new ValidatorResult(false, "required");
			
			try {
				Page ptitle = pageService.readByTitle(p.getTitle());
				// A match counts as the same page when page numbers are equal. A new page whose
				// number is null fails if any other page has this title.
				if ((ptitle == null) || (ptitle.getPageNo().equals(p.getPageNo()))) // same page or new record
					return null;
				else
					return new ValidatorResult(false, "title in use");
			} catch (Exception ex) {
				// Lookup errors are printed and the field passes.
				ex.printStackTrace();
			} 
			
			return null;
			
		});
		
		super.addValidator("slug", (p) -> {
			if (StringUtil.isEmpty(p.getSlug()))
				return null;
			
			try {
				Page pslug = pageService.readBySlug(p.getSlug());
				if ((pslug == null) || (pslug.getPageNo().equals(p.getPageNo()))) // same page or new record
					return null;
				else
					return new ValidatorResult(false, "slug in use");
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			return null;
		});
		
	}

}
