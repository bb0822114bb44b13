/*
 * Maps a dotted IPv4 string to a country name, using ranges read once from a comma-separated file
 * when the object is built. lookup turns the address into one number and binary-searches the
 * loaded ranges, so it relies on the file listing them in ascending order without overlap.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import com.alsara.jchat.ServerConfig;

public final class IpRegionLookup{
	private ArrayList ranges = new ArrayList();
	public IpRegionLookup(){
		loadRanges();
	}
	

	/**
	 * Use bisection method to fast lookup and match IP in the ipToCountry file.
	 */
	public final String lookup(String ip){
		String country = "Unknow";
		if(ip.equals("127.0.0.1")){
			return "Localhost";
		}
		String ipAddress = ip;
		String ipComponents[] = ip.split("\\.");
		if (ipComponents.length != 4) {
			return country;
		}
		int[] i = new int[4];
		for (int j = 0; j < 4; j++) {
			// A part that is not numeric makes Integer.parseInt throw NumberFormatException.
			i[j] = Integer.parseInt(ipComponents[j]);
		}
		double value = i[0] * 256.0 * 256.0 * 256.0 +
		i[1] * 256.0 * 256.0 +
		i[2] * 256.0 +
		i[3];
				int start = 0;
		int end = ranges.size() - 1;
		 while (start <= end) {
			  int midpoint = (int)Math.floor((start + end) / 2);
			  GeoLocation currentRange=(GeoLocation)ranges.get(midpoint);
			  double ipStart=currentRange.start;
			  double ipEnd=currentRange.end;
			  if ((ipStart<=value)&&(value<=ipEnd)){
					  country = currentRange.country;
			   break;
			  }else if (value<ipStart){
			   end=midpoint - 1;
			  }else {
			   start=midpoint + 1;
			  }
		 }
		return country;
	}
	
	
	/**
	 * Populate the IP-Lookup needed repository
	 */
	 private void loadRanges() {
		 String path = new StringBuffer("lib").append(ServerConfig.fileSeparator).append(ServerConfig.ipToCountryFile).toString();
		try {
			FileReader fReader  = new FileReader(path);
			BufferedReader bReader = new BufferedReader(fReader);
			// The first line is read and dropped before the loop.
			String line = bReader.readLine(); 
			while ((line = bReader.readLine()) != null) {
				line = line.trim();
				if(line.equals("")) continue; 
				String[] parts = line.split("\",\"");
				// Only lines that split into exactly five quoted fields are kept; fields one and
				// two are the range bounds and field five is the country.
				if(parts.length == 5){
					String ipFrom = parts[0].replaceAll("\"", "");
					String ipTo   = parts[1].replaceAll("\"", "");
					String countryName = parts[4].replaceAll("\"", "");
					GeoLocation ipLocation = new GeoLocation(Double.parseDouble(ipFrom), Double.parseDouble(ipTo), countryName);
					ranges.add(ipLocation);
				}
				
			}
			fReader.close();
			bReader.close();
		} catch (Exception ex) {

		}
	}
	
}
