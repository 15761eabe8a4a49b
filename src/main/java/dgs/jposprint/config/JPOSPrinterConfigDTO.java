/*
 * Mutable holder for one printer name, with a no-argument constructor so a configuration loader
 * can fill it through the setter.
 */
package dgs.jposprint.config;

public class JPOSPrinterConfigDTO {

	private String name;
	
	public JPOSPrinterConfigDTO(String name) {
		this.name = name;
	}
	
	public JPOSPrinterConfigDTO() {
		//Constructor for config population
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
