/*
 * Declares a final IOException subtype with no members of its own, so it can only be built without
 * a message or cause.
 */
package com.cmic.sso.sdk.d.a;

import java.io.IOException;

public final class US0flqzKt extends IOException
{
}
