/*
 * Holds one shared DefaultCommandHandler, created when this holder class is first initialized.
 */
package unnamed;

final class DefaultCommandHolder {
    final static RequestHandler defaultHandler = new DefaultCommandHandler();

    private DefaultCommandHolder() {
    }
}
