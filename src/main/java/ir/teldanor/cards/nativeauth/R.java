package ir.teldanor.cards.nativeauth;

public final class R {
    private R() {}
}
