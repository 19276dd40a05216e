package com.lorbeza.arcreation;

/**
 * The states that Permissions.getPermissionState returns to the game as ints.
 */
public enum PermissionState
{
    NOT_GRANTED(0),
    GRANTED(1),
    DENIED(2);

    private final int m_value;

    PermissionState(int value)
    {
        m_value = value;
    }

    public int getValue()
    {
        return m_value;
    }
}
