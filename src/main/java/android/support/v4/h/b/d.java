package android.support.v4.h.b;

import android.view.animation.Interpolator;

/**
 * Interpolator customizável um pedaço por vez. É passada a curva de interpolação
 * com valores em intervalos iguais de tempo e então o Interpolator
 * faz um ajuste linear entre eles.
 */
abstract class d implements Interpolator {

	/** Curva gerada */
	private final float[] values;
	
	/** Em quanto o eixo X vai aumentar a cada interpolação */
	private final float stepSize;
	
	public d(float[] values) {
		this.values = values;
		// values needs at least two entries, and each segment covers 1 / (length - 1) of the time,
		// e.g. 5 values give 0.25.
		stepSize = 1 / (float) (this.values.length - 1);
	}
	
	@Override
	public float getInterpolation(float time) {
		// Times outside (0, 1) clamp to exactly 0 and 1, not to the first and last curve values.
		if (time >= 1.0f) {
			return 1.0f;
		} else if (time <= 0f) {
			return 0f;
		} else {
			// índice do intervalo onde o tempo está
			int index = Math.min(
				(int) (time * (values.length - 1)),
				values.length - 2
			);
			
			// qual é o tempo da animação dentro desse intervalo
			float startT = (index) * stepSize;
			// With 5 values and time 0.6: index 2, startT 0.5, t = 0.1 / 0.25 = 0.4, so the result
			// is values[2] + 0.4 * (values[3] - values[2]).
			time -= startT;
			float t = time / stepSize;

			// faz um ajuste linear
			return values[index] + t * (values[index + 1] - values[index]);
		}
	}
	
}
