package strategy

/**
 * How suppressed exceptions are handled.
 */
interface Strategy
