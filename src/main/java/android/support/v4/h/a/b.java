/*
 * Wraps a platform-side object that is chosen by API level. A strategy is picked once in the
 * static initializer. The no-argument constructor has that strategy build the object, handing it
 * this wrapper so that the object's callbacks run back into the wrapper's four methods. The
 * adapters turn each returned wrapper node into its a() result and convert lists element by
 * element, and null results pass through as null. Below API 16 the stored object is null.
 */
package android.support.v4.h.a;

import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Ponte para o objeto criado por android.support.v4.h.a.d no Android 4.4
 * ou superior, por android.support.v4.h.a.c do Android 4.1 ao 4.3 e
 * nenhum objeto nas versões anteriores.
 */
public class b {
	
	/** Implementação da ponte usada */
	private static final a a;

    static {
        // The strategy is fixed for the life of the process: API 19 and up uses the nested c, API
        // 16 to 18 uses b_2, and anything older uses the nested d.
        if (Build.VERSION.SDK_INT >= 19) {
            a = new c();
        } else if (Build.VERSION.SDK_INT >= 16) {
            a = new b_2();
        } else {
            a = new d();
        }
    }
	
	/** Objeto criado pela implementação da ponte */
	final private Object b;
	
	/** Cria uma nova instância e o objeto da ponte correspondente */
	public b() {
		// The strategy receives this wrapper while it is still being constructed, and the adapters
		// it builds keep that reference to call back later.
		b = a.a(this);
	}
	
	/**
	 * Adopts an object that already exists without going through the strategy, so no callbacks are
	 * tied to this instance.
	 */
	public b(Object info) {
		this.b = info;
	}
	
	public Object a() {
		return b;
	}

    /**
     * These four defaults return null or false, which the adapters hand on unchanged.
     */
    public android.support.v4.h.a.a a(int index) { return null; }

	public List<android.support.v4.h.a.a> a(String text, int viewID) { return null; }
	
	public boolean a(int action, int child, Bundle bundle) { return false; }

    public android.support.v4.h.a.a b(int index) { return null; }
	
	interface a {
		Object a(b info);
	}
	/**
	 * Base strategy for the oldest API levels; it creates nothing, so a() on the wrapper returns
	 * null there.
	 */
	static class d implements a {
		@Override
		public Object a(b info) {
			return null;
		}
	}
	
	/** Implementação para o Android 4.4 ou superior */
	private static class c extends d {
		
		c() { }
		
		@Override
		public Object a(final b wrapper) {
			// Passes the adapter to the package-level d's a() and returns whatever that produces
			// as the wrapper's stored object.
			return android.support.v4.h.a.d.a(new android.support.v4.h.a.d.a() {

                @Override
                public Object a(int index) {
                    android.support.v4.h.a.a child = wrapper.a(index);
                    if (child == null) return null;
                    return child.a();
                }

				@Override
				public List<Object> a(String text, int viewID) {
					// A null list stays null; otherwise each wrapper node is replaced, in the same
					// order, by its a() result.
					List<android.support.v4.h.a.a> l = wrapper.a(text, viewID);
					if (l == null) return null;
					List<Object> o = new ArrayList<Object>();
					int size = l.size();
					for (int i = 0; i < size; i++) {
						o.add(l.get(i).a());
					}
					return o;
				}

				@Override
				public boolean a(int action, int child, Bundle bundle) {
					return wrapper.a(action, child, bundle);
				}

                @Override
                public Object b(int index) {
                    android.support.v4.h.a.a node = wrapper.b(index);
                    if (node == null) return null;
                    return node.a();
                }
            });
		}
	}
	
	/** Implementação para os Android de 4.1 a 4.3 */
	private static class b_2 extends d {
		b_2() { }
		
		@Override
		public Object a(final b wrapper) {
			// This adapter supplies three callbacks and has no b(int) override, unlike the one for
			// API 19 and up.
			return android.support.v4.h.a.c.a(new android.support.v4.h.a.c.a() {

                @Override
                public Object a(int index) {
                    android.support.v4.h.a.a child = wrapper.a(index);
                    if (child == null) return null;
                    return child.a();
                }

                @Override
				public List<Object> a(String text, int viewID) {
					List<android.support.v4.h.a.a> l = wrapper.a(text, viewID);
					if (l == null) return null;
					List<Object> o = new ArrayList<Object>();
					int size = l.size();
					for (int i = 0; i < size; i++) {
						o.add(l.get(i).a());
					}
					return o;
				}

				@Override
				public boolean a(int action, int child, Bundle bundle) {
					return wrapper.a(action, child, bundle);
				}
            });
		}
	}
}
