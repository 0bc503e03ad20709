/*
 * Records wall-clock durations per name. entryPoint stamps a start time, and exitPoint measures
 * the milliseconds since that stamp and adds them to the name's Stats, which keeps every sample
 * plus a running min, max and mean. showStats prints each name's summary and then a
 * comma-separated table of all samples. Calls for a name are expected in entry/exit pairs; a
 * second entry before an exit just moves the start time.
 */
package com.quanetor.mllib;

import com.quanetor.mllib.supervised.common.GenUtils;

import commonlib.Statistics;

import gnu.trove.TDoubleArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TimingUtils {
	/**
	 * Holds one Stats per name, created on the first entryPoint for that name.
	 */
	Map<String,Stats> statMap = new HashMap<String,Stats>(31);
	
	public void entryPoint(String name){
		Stats s = statMap.get(name);
		if(s== null)
			statMap.put(name,new Stats(System.currentTimeMillis(),name));
		else{
			s.enterTime = System.currentTimeMillis();
		}
		
	}
	
	public void exitPoint(String name){
		long exitTime = System.currentTimeMillis();
		Stats s = statMap.get(name);
		if( s != null){
			// Time is measured from the latest entry, so repeated exits without a new entry each
			// count from the same start.
			long diffTime = exitTime - s.enterTime; 
			s.updateStats(diffTime);
		}
	}
	
	public Stats getStats(String name){
		return statMap.get(name);
	}
	
	public void showStats(){
		System.out.println("--------------- TIMINGUTILS STATISTICS -----------------");
		for(Stats s : statMap.values()){
			if(s != null)
				s.show();
		}
		// A fixed key list keeps the header and each row's columns in the same order.
		List<String> keys = new ArrayList<String>(statMap.keySet());
		List<double[]> vals = new ArrayList<>();
		int len = 0;
		for(String key : keys){
			Stats s = statMap.get(key);			
			vals.add(s.values.toNativeArray());
			len = Math.max(len, s.values.size());
		}
		
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = keys.iterator();
		while(it.hasNext()){
			String key = it.next();
			sb.append(key);
			if(it.hasNext()) sb.append(',');
		}
		System.out.println(sb.toString());
		
		for(int x =0; x< len;x++){
			Iterator<double[]> it1 = vals.iterator();
			while(it1.hasNext()){
				double[] vx = it1.next();
				// A name with fewer samples than the longest prints NA in its missing rows.
				if(x >= vx.length)
					System.out.print("NA");
				else
					System.out.print(vx[x]);
				if(it1.hasNext()) System.out.print(",");
			}
			System.out.println();
		}
		
		
	}
	public static class Stats{
		double avg = 0;
		double min = 0;
		double max = 0;
		double std = 0;
		int count = 0;
		String name = null;
		long enterTime;
		
		TDoubleArrayList values = new TDoubleArrayList(10);
		
		public Stats(long enterTime, String name){
			this.name = name;
			this.enterTime = enterTime;
		}
		
		public void updateStats(long timeElapsed){
			values.add(timeElapsed);
			// The first sample sets min, max and average directly.
			if ( count == 0 ){
				min = max = avg = timeElapsed;
				count++;
				return;
			}
			
			if (min > timeElapsed)
				min = timeElapsed;
			if (max < timeElapsed)
				max = timeElapsed;
			// Running mean with count incremented before dividing: avg 10 over 1 sample plus 20
			// gives (10*1+20)/2 = 15, and count becomes 2.
			avg = ((avg * count + timeElapsed)/ ++count);		
		}
		public void show(){
			double var = Statistics.variance(values.toNativeArray(), avg, GenUtils.SAMPLE_VARIANCE_UNBIASED);
			// Standard deviation is set to 0 when the variance is not positive.
			std = (var > 0)? Math.sqrt(var): 0;
			System.out.println("Performance Statistics for " + name);
			System.out.println("Min=" + min +  " miliseconds, Max=" + 
					max + " miliseconds, Avg= " + avg + " miliseconds. (" + count + 
					")" + " std:" + std);
			System.out.println("");
		}
		
		public double getAvg(){
			return avg;
		}
		public double getMax(){
			return max;
		}
		public double getMin(){
			return min;
		}
		
		public double getStd(){			
			// Recomputed from all samples on every call.
			double var = Statistics.variance(values.toNativeArray(), avg, GenUtils.SAMPLE_VARIANCE_UNBIASED);
			std = (var > 0)? Math.sqrt(var): 0;
			return std;
		}
		public double getSum(){
			double sum = 0;
			
			for(int i =0;i< values.size();i++){
				sum += values.get(i);
			}
			
			return sum;
		}
	}
}
