package unnamed;

final class HandlerHolder2 {
    final static CommandHandler defaultHandler = new DefaultCommandHandler();

    private HandlerHolder2() {
    }
}
