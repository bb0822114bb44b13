/*
 * Plain value object tying a numeric range from start to end to a country string.
 */
package unnamed;

final class GeoLocation {
    public double start;

    public double end;

    public String country;

    public GeoLocation(double start, double end, String country) {
        this.start = start;
        this.end = end;
        this.country = country;
    }
}
