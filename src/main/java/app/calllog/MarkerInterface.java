package app.calllog;

/**
 * Has no members. Implementing it only tags a type.
 */
public interface MarkerInterface {}
