package strategy

/**
 * The strategy used when none is chosen.
 */
class DefaultStrategy : Strategy
