/*
 * Supplies the small notification icon drawable to the inherited push-message service.
 */
package mobi.caldaza.kmten;

import com.caldaza.CaldaZaGCMIntentService;

public class GCMIntentService extends CaldaZaGCMIntentService {

	@Override
	protected int getDrawableSmall() {	    
		return R.drawable.ic_plusone_standard_off_client;
	}
	
}
