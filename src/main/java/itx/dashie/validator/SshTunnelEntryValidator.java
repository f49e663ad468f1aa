/*
 * Validates SSH tunnel entries. A tunnel name is required, and the local port must be in 1-65535
 * and not used by another stored entry. The port check reads entries through the container's
 * SshService each time it runs.
 */
package itx.dashie.validator;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.SshTunnelEntry;
import itx.dashie.db.service.SshService;

import java.util.List;

import belnorix.model.validator.ValidatorResult;

import org.eclipse.jetty.util.StringUtil;

//------------------------------------------------------------------------------------------------
public class SshTunnelEntryValidator  extends BaseValidator<SshTunnelEntry> {

	
	public SshTunnelEntryValidator() {
		
		super.addValidator("tunnelName", (ste) -> {
			if (StringUtil.isEmpty(ste.getTunnelName()))
				return new ValidatorResult(false, "required"); 
			return null;
		});
		
		super.addValidator("localPort", (ste) -> {
			
			if ((ste.getLocalPort() == null) || (ste.getLocalPort() < 1) || (ste.getLocalPort() > 65535))
				return new ValidatorResult(false, "invalid"); 
			
			try {
				SshService sshService = DashieObjectContainer.getInstance().getSshService();
				List<SshTunnelEntry> stes = sshService.readByLocalPort(ste.getLocalPort());
				for (SshTunnelEntry rec : stes) {
					// Records with the entry's own id are skipped so that editing an entry keeps
					// its port. A lookup failure is printed and the port passes.
					if (rec.getId().equals(ste.getId()))
						continue;
					else
						return new ValidatorResult(false, "in use");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		
			return null;
		});
		
	}
	
	
}
