/*
 * Carries a mutable list of Long ids, empty on construction.
 */
package itx.dashie.datasource.moneybird;

import java.util.ArrayList;
import java.util.List;

//-----------------------------------------------------------------------------
public class MoneybirdSyncRequest {
    public List<Long> ids=new ArrayList<>();
}
