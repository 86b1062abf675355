package de.brilaro.cewe.wdyppm.v1;

/**
 * The calendarium (the calendar grid) of a calendar page, an SVG graphic.
 */
public class AreaSVGCalendarium extends AreaSVG
{


   public AreaSVGCalendarium(Area area)
   {
      super(area);
   }


   @Override
   public boolean isEmpty()
   {
      return super.isEmpty();
   }

   @Override
   protected void set(AreaBase other)
   {
      super.set(other);
      AreaSVGCalendarium o = (AreaSVGCalendarium) other;

   }
}
