/*
 * Compares two objects that must be AppConfig instances, since any other type fails the cast,
 * returning only -1, 0 or 1 from plain comparisons.
 */
package unnamed;

public class AppConfigComparator {

	public int compare (Object obj1, Object obj2) {
		
		AppConfig src = (AppConfig) obj1;
		AppConfig dst = (AppConfig) obj2;
		
		// sorted by menuOrder ascending, then by date ascending
		
		if (src.menuOrder == dst.menuOrder) {
			
			if (src.date == dst.date) {
				
				return 0;
			}
			else
			if (src.date < dst.date) {
				
				return -1;
			}
			else {
				
				return 1;
			}
		}
		else
		if (src.menuOrder < dst.menuOrder) {	
			
			return -1;
		}
		else {
			
			return 1;
		}
	}
	
}
