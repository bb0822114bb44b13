package unnamed;

final class HandlerHolder2 {
    final static RequestHandler defaultHandler = new DefaultCommandHandler();

    private HandlerHolder2() {
    }
}
