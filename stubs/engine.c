/* Stand-in for the Unity engine's native libraries: built empty as libmono.so and libgdmo.so. */
void engine_stub(void) {}
