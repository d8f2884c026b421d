/*
 * Flutter engine stand-in: the platform views controller handed to the engine. No renderer runs
 * here, so it holds nothing.
 */
package io.flutter.plugin.platform;

public class PlatformViewsController {
}
