package unnamed;

final class GeoLocation {
    public double latitude;

    public double longitude;

    public String label;

    public GeoLocation(double latitude, double longitude, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
    }
}
