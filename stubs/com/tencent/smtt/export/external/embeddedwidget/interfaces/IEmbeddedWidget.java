/*
 * Stand-in for the X5 web engine's embedded widget handle (the engine is an outside program).
 * The embedded video code only receives and keeps it, so it declares no members.
 */
package com.tencent.smtt.export.external.embeddedwidget.interfaces;

public interface IEmbeddedWidget {
}
