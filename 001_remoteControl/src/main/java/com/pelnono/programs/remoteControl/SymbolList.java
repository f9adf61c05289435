package com.pelnono.programs.remoteControl;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class normalizes and remembers distinct symbol values in a code sequence.  Multiple symbols can
 * represent a single logical symbol from the standpoint of the remote control system.  Normalization
 * restores logical symbols to a single value thus easing the matching process.
 *
 */

public class SymbolList  extends ArrayList
{
  // boundary for when pulse and space combinations are averaged together into one symbol
  private static final int AVERAGING_TOLERANCE = 20;

  // allowable tolerance in symbol values when determining if two points are part of the same match set
  private static final int MATCHING_TOLERANCE = 33;                  

  // score required by the remote control rules when normalizing symbols
  private static final int LOCKON_SCORE = 3000;

  // boundary of when two symbols are considered equal
  private static final int REPLACE_TOLERANCE = 15;      
                                               
  // enable debug logging
  private boolean debug = false;

  // frequency of code
  private int frequency = -1;
  
  // repeat value of code
  private int repeat = -1;

  // control rules reference
  private RemoteControlRules rules;
  
  //
  // Create an empty symbol list that uses the given rules
  //
  public SymbolList( RemoteControlRules rules )
  {
    this.rules = rules;
  }
  
  /**
   * Both sequences are collected before normalization so the rules see every symbol. Then s1 and
   * s2 are rewritten in place with reference values.
   */
  public void normalizeCode( int[] s1, int[] s2 )
  {
    addSymbols( s1 );
    addSymbols( s2 );

    if ( debug )
      dumpSymbols( "Symbols before normalization:" );

    // let the rules normalize the collected symbols
    rules.normalizeSymbols( this, LOCKON_SCORE );

    if ( debug )
      dumpSymbols( "Symbols after normalization:" );

    // replace symbol pairs with new values if needed
    replaceSymbols( s1 );
    replaceSymbols( s2 );
  }
  
  //
  // Return string representation of symbol types for each point in the pair sequence.  Types are set
  // using the rules class.
  //
  public String getSymbolTypes( int[] seq )
  {
    String r = "";
    int reqScore;
    Symbol sym;
    Iterator itr_Sym;
    
    // add symbols to list and normalize them
    addSymbols( seq );
    
    // determine type of symbol points
    if ( seq.length < 6 )
      reqScore = LOCKON_SCORE - 1000;
    else
      reqScore = LOCKON_SCORE;

    // Sequences under 6 values, fewer than three pairs, are normalized against a required score
    // 1000 lower. Their symbols stay in this list afterwards.
    rules.normalizeSymbols( this, reqScore );

    // generate types string for return
    for ( int i = 0; i < seq.length; i+=2 )
    {
      boolean match = false;
      
      itr_Sym = iterator();
      while ( itr_Sym.hasNext() )
      {
        sym = (Symbol) itr_Sym.next();
        if ( closeTo( sym.refPulse, seq[i], MATCHING_TOLERANCE ) &&
             closeTo( sym.refSpace, seq[i+1], MATCHING_TOLERANCE ) )
        {
          // Only the first character of the type is kept. Symbols never given a reference type
          // keep the default "u".
          r += sym.type.substring( 0, 1 );
          match = true;
          break;
        }
      }
      
      if ( !match )
        r += "x";  // shouldn't occur
    }
    return r;
  }

  /*
   * Searches through the list of symbols.  Each symbol in the list is compared to one pulse/space in the
   * code sequence.  When the pulse and space are within tolerance the symbol average is modified to
   * match the code sequence.  If either the pulse or space is outside tolerance range the code sequence
   * is added to the list as a new symbol.
   */
  public void addSymbols( int[] x_seq )
  {
    boolean found;
    Symbol sym;
    Iterator itr_Sym;

    if ( x_seq == null )
      return;

    for ( int i = 0; i < x_seq.length; i+=2 )
    {
      found = false;
      
      itr_Sym = iterator();
      while ( itr_Sym.hasNext() )
      {
        sym = (Symbol) itr_Sym.next();
        
        // The first symbol within tolerance absorbs the pair, so the result depends on insertion
        // order. The sequence must have even length, because values are read in pulse/space pairs.
        if ( closeTo( x_seq[i], sym.avgPulse, AVERAGING_TOLERANCE ) &&
             closeTo( x_seq[i+1], sym.avgSpace, AVERAGING_TOLERANCE ) )
        {
          sym.average( x_seq[i], x_seq[i+1] );
          found = true;
          break;
        }
      }
      
      if ( !found )
        add( new Symbol( x_seq[i], x_seq[i+1] ) );
    }
  }
  
  /*
   * Change the values in the sequence based on reference values for the matching symbol.
   */
  public void replaceSymbols( int[] x_seq )
  {
    boolean found;
    Symbol sym;
    Iterator itr_Sym;

    if ( x_seq == null )
      return;

    for ( int i = 0; i < x_seq.length; i+=2 )
    {
      found = false;
      
      itr_Sym = iterator();
      while ( itr_Sym.hasNext() )
      {
        sym = (Symbol) itr_Sym.next();
        // Pairs with no reference value within tolerance are left unchanged.
        if ( closeTo( sym.refPulse, x_seq[i], REPLACE_TOLERANCE ) &&
             closeTo( sym.refSpace, x_seq[i+1], REPLACE_TOLERANCE ) )
        {
          x_seq[i] = sym.refPulse;
          x_seq[i+1] = sym.refSpace;
          found = true;
          break;
        }
      }
    }
  }
  
  /*
   * Score indicates the number of symbols that are found within tolerance range of symbols in
   * the list.
   */
  public int score( int[] x_seq )
  {
    int numMatches = 0;
    int sumHowClose = 0;
    int score = 0;
    Symbol sym;
    Iterator itr_Sym;

    itr_Sym = iterator();
    while ( itr_Sym.hasNext() )
    {
      sym = (Symbol) itr_Sym.next();
      
      for ( int i = 0; i < x_seq.length; i+=2 )
      {
        if ( closeTo( x_seq[i], sym.avgPulse, REPLACE_TOLERANCE ) &&
             closeTo( x_seq[i+1], sym.avgSpace, REPLACE_TOLERANCE ) )
        {
          numMatches++;
          // Closeness is 100 minus the percentage offset from the average. For example, an average
          // of 500 and a value of 480 give 100 - 4 = 96.
          int pulsePct = 100 - (Math.abs( sym.avgPulse - x_seq[i] ) * 100) / sym.avgPulse;
          int spacePct = 100 - (Math.abs( sym.avgSpace - x_seq[i+1] ) * 100) / sym.avgSpace;
          sumHowClose += (pulsePct + spacePct) / 2;
        }
      }
    }
    
    if ( numMatches > 0 )
      score = ( numMatches * 1000 ) + ( sumHowClose / numMatches ); 
    
    return score;
  }
  
  /*
   * Set the reference values for a symbol and store along with other code attributes.
   */
  public void setReferenceValues( int freq, int repeat, int[] x_seq, String[] types )
  {
    // Until this is called, frequency and repeat stay -1.
    frequency = freq;
    this.repeat = repeat;
    
    Symbol sym;
    Iterator itr_Sym;

    itr_Sym = iterator();
    while ( itr_Sym.hasNext() )
    {
      sym = (Symbol) itr_Sym.next();
      
      for ( int i = 0; i < x_seq.length; i+=2 )
      {
        if ( closeTo( x_seq[i], sym.avgPulse, REPLACE_TOLERANCE ) &&
             closeTo( x_seq[i+1], sym.avgSpace, REPLACE_TOLERANCE ) )
        {
          // A symbol takes the last pair in the sequence that lies within tolerance of its
          // average. The types array needs at least one entry per pair.
          sym.refPulse = x_seq[i];
          sym.refSpace = x_seq[i+1];
          sym.type = types[i/2];
        }
      }
    }
  }
  
  /*
   * Inner class for storing symbol values.
   */
  private class Symbol
  {
    public int avgPulse;
    public int avgSpace;
    public int pulseSum = 0;
    public int spaceSum = 0;
    public int count = 0;
    public int refPulse;
    public int refSpace;
    public String type;
    
    public Symbol( int pulse, int space )
    {
      average( pulse, space );
      type = "u";
    }
    
    public void average( int pulse, int space )
    {
      pulseSum += pulse;
      spaceSum += space;
      count++;
      // The running average uses integer division, so 500 then 521 gives 1021/2 = 510. Each new
      // sample also resets the reference values to the average, so averaging after
      // setReferenceValues discards the references.
      avgPulse = pulseSum / count;
      avgSpace = spaceSum / count;
      
      // set reference values in case they are not set later in the process by setReferenceValues
      refPulse = avgPulse;
      refSpace = avgSpace;
    }
  }
  
  //
  // Returns true if symbols are same within given error tolerance.
  //
  private boolean closeTo( int x, int y, int tolerance )
  {
    int diff = Math.abs( x - y );
    int smaller = Math.min( x, y );
    
    // The difference is taken as a percentage of the smaller value and truncated. For example, 400
    // vs 460 gives 60*100/400 = 15, which is close under the averaging tolerance of 20 but not
    // under the replace tolerance of 15. Values are expected to be positive, since the smaller one
    // is the divisor.
    if ( ( ( diff * 100) / smaller ) < tolerance )
      return true;
    else
      return false;
  }
  
  private void dumpSymbols( String label )
  {
    Symbol sym;
    Iterator itr_Sym;

    // debug code
    RemoteControl.log.debug( label );
    RemoteControl.log.debug( "Freq=" + frequency + " Repeat=" + repeat );

    itr_Sym = iterator();
    while ( itr_Sym.hasNext() )
    {
      sym = (Symbol) itr_Sym.next();
      RemoteControl.log.debug( "avgPulse=" + sym.avgPulse + " avgSpace=" + sym.avgSpace + " refPulse=" + sym.refPulse + " refSpace=" + sym.refSpace );
    }
  }
  
  public int getFrequency()
  {
    return frequency;
  }
  
  public int getRepeat()
  {
    return repeat;
  }
}
